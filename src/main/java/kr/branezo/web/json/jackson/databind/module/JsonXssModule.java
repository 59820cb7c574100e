/*
 * Jackson module that, once registered with an ObjectMapper, passes JSON string values bound to
 * String through XssEscapeRule escaping, while null and empty values go through unchanged. A
 * nested serializer class applies the same escaping when writing, and writes an empty string for
 * null or empty input.
 */
package kr.branezo.web.json.jackson.databind.module;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.ContextualDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;

import kr.branezo.web.filter.XssEscapeRule;

import org.apache.commons.lang3.StringUtils;

/**
 * <pre>
 * {@code JsonXssModule}
 *  Jackson XSS Protection Module 
 * </pre>
 *
 */
public class JsonXssModule extends SimpleModule {

	/**
	 * Serialization ID 
	 */
	private static final long serialVersionUID = 2319547760517638593L;

	/**
	 * <pre>
	 * {@code JsonXssModule}
	 *  default Constructor 
	 * </pre>
	 */
	public JsonXssModule() {
		// The name and version are only the metadata Jackson reports for the module; they do not
		// change how values are escaped.
		super("JSON XSS Module", new Version(1, 0, 0, "RELEASE", "kr.branezo", "arcode-web"));
		// Binding to String.class makes Jackson use this deserializer wherever String is the
		// target type, such as String fields and String collection elements.
		this.addDeserializer(String.class, new JsonXssDeserializer());
	}
	 
	/**
	 * <pre>
	 * {@code JsonXssDeserializer}
	 *  Json String 값을 역직렬화 할때 XSS Escape처리함.
	 * </pre>
	 */
	class JsonXssDeserializer extends JsonDeserializer<String> 
		implements ContextualDeserializer {

		 @Override
		 public JsonDeserializer<?> createContextual(DeserializationContext ctxt,
		    BeanProperty property) throws JsonMappingException {
		  // The same instance serves every property because it keeps no fields, so escaping never
		  // varies by field or annotation.
		  return this;
		 }

		 @Override
		 public String deserialize(JsonParser p, DeserializationContext ctxt)
		   throws IOException, JsonProcessingException {
		  // Scalars such as numbers and booleans come back as their text, so they are escaped too;
		  // tokens with no string form yield null.
		  String value = p.getValueAsString();
		  // isNotEmpty is false for both null and the empty string, so neither reaches the
		  // escaper.
		  if(StringUtils.isNotEmpty(value)) {
			  return new XssEscapeRule().escape(value);
		  } else {
			  return value;
		  }  
		 }

	}
	
	/**
	 * <pre>
	 * {@code JsonXssSerializer}
	 *  Json String 값을 마샬링 할때 XSS Escape처리함.
	 * </pre>
	 */
	class JsonXssSerializer extends JsonSerializer<String> {

		@Override
		public void serialize(String value, JsonGenerator gen, SerializerProvider serializers)
				throws IOException {
			if(StringUtils.isNotEmpty(value)) {
				// Unlike the deserializer, this maps a null value to an empty JSON string rather
				// than a JSON null.
				gen.writeString(new XssEscapeRule().escape(value));
			} else {
				gen.writeString("");
			}
		}
		
	}

	
}
