/*
 * Customises the Jackson ObjectMapper built by Spring's factory bean so that JSON output can be
 * embedded in HTML and never contains null. After the superclass builds the mapper, null values go
 * to NullSerializer, which writes "" instead, so {"a":null} becomes {"a":""}. The generator
 * factory also gets HtmlCharacterEscapes, which turns markup characters inside strings into HTML
 * entities.
 */
package kr.branezo.web.filter;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.SerializableString;
import com.fasterxml.jackson.core.io.CharacterEscapes;
import com.fasterxml.jackson.core.io.SerializedString;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import org.springframework.http.converter.json.Jackson2ObjectMapperFactoryBean;
import org.springframework.web.util.HtmlUtils;

public class JsonXssFactoryBean extends Jackson2ObjectMapperFactoryBean {
  @Override
  public void afterPropertiesSet()
  {
    // Must come first, because getObject returns the mapper that the superclass creates in this
    // call.
    super.afterPropertiesSet();
    ObjectMapper obj = getObject();
    obj.getSerializerProvider().setNullValueSerializer(new NullSerializer());
    obj.getFactory().setCharacterEscapes(new HtmlCharacterEscapes());
  }

  class NullSerializer extends JsonSerializer<Object> {

    @Override
    public void serialize(Object value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
      // write null values as empty strings
      gen.writeString("");
    }
  }


  class HtmlCharacterEscapes extends CharacterEscapes {
    private static final long serialVersionUID = -252548853446305238L;
    private final int[] asciiEscapes;

    public HtmlCharacterEscapes() {
      // start with set of characters known to require escaping (double-quote, backslash etc)
      int[] esc = CharacterEscapes.standardAsciiEscapesForJSON();
      // and force escaping of a few others:
      esc['<'] = CharacterEscapes.ESCAPE_CUSTOM;
      esc['>'] = CharacterEscapes.ESCAPE_CUSTOM;
      esc['&'] = CharacterEscapes.ESCAPE_CUSTOM;
      // The double quote is taken out of JSON's own backslash escaping and written as an HTML
      // entity instead.
      esc['"'] = CharacterEscapes.ESCAPE_CUSTOM;
      esc['\''] = CharacterEscapes.ESCAPE_CUSTOM;

      asciiEscapes = esc;
    }

    // this method gets called for character codes 0-127
    @Override
    public int[] getEscapeCodesForAscii() {
      return asciiEscapes;
    }

    /**
     * Example: '<' maps to "&lt;", so a string value "<b>" is written as "&lt;b&gt;".
     */
    @Override
    public SerializableString getEscapeSequence(int ch)
    {
        // called for the ESCAPE_CUSTOM characters above, which become HTML entities
        return new SerializedString(HtmlUtils.htmlEscape(String.valueOf((char) ch)));
    }
  }
}
