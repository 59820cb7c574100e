/*
 * Checks the library's Jackson extensions on a small bean. JsonXssModule and the mapper from
 * JsonXssFactoryBean both HTML-escape string values, and UpperCaseUnderscoreStrategy renames
 * properties in JSON. Through XmlAnnotationIntrospector it also renames the XML root element. Each
 * test builds its own mapper, so no setting carries over between tests.
 */
package kr.branezo.web.json;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import kr.branezo.web.filter.JsonXssFactoryBean;
import kr.branezo.web.json.jackson.databind.UpperCaseUnderscoreStrategy;
import kr.branezo.web.json.jackson.databind.module.JsonXssModule;
import kr.branezo.web.json.jackson.dataformat.xml.XmlAnnotationIntrospector;

import org.junit.jupiter.api.Test;

class JsonXmlTest {

	/**
	 * A plain two-property bean whose memo stays null unless set, which is what makes the null
	 * handling of the mappers below differ.
	 */
	public static class UserInfo {
		private String userName;
		private String memo;

		public String getUserName() {
			return userName;
		}

		public void setUserName(String userName) {
			this.userName = userName;
		}

		public String getMemo() {
			return memo;
		}

		public void setMemo(String memo) {
			this.memo = memo;
		}
	}

	/**
	 * The explicit localName has to win over the naming strategy, which the last XML assertion
	 * checks.
	 */
	@JacksonXmlRootElement(localName = "member")
	public static class Member extends UserInfo {
	}

	@Test
	void jsonXssModuleEscapesStringsAsTheyAreRead() throws Exception {
		ObjectMapper mapper = new ObjectMapper().registerModule(new JsonXssModule());
		// Escaping happens while reading: angle brackets and single quotes become entities, and an
		// empty string stays empty.
		UserInfo user = mapper.readValue("{\"userName\":\"<script>'x'</script>\",\"memo\":\"\"}", UserInfo.class);
		assertEquals("&lt;script&gt;&#39;x&#39;&lt;/script&gt;", user.getUserName());
		assertEquals("", user.getMemo());
	}

	@Test
	void factoryBeanMapperEscapesHtmlAndWritesNullsAsEmptyStrings() throws Exception {
		JsonXssFactoryBean factory = new JsonXssFactoryBean();
		// The factory is used outside a Spring context here, so its lifecycle callback is called
		// by hand before getObject.
		factory.afterPropertiesSet();
		UserInfo user = new UserInfo();
		user.setUserName("<b>'kim'</b>");
		// memo was never set and is written as an empty string, unlike the plain mapper in the
		// next test, which writes null.
		assertEquals("{\"userName\":\"&lt;b&gt;&#39;kim&#39;&lt;/b&gt;\",\"memo\":\"\"}", factory.getObject().writeValueAsString(user));
	}

	@Test
	void upperCaseUnderscoreNamesInJsonAndXml() throws Exception {
		UserInfo user = new UserInfo();
		user.setUserName("kim");
		ObjectMapper json = new ObjectMapper().setPropertyNamingStrategy(new UpperCaseUnderscoreStrategy());
		// Without the XSS module the unset memo is written as null, and userName becomes
		// USER_NAME.
		assertEquals("{\"USER_NAME\":\"kim\",\"MEMO\":null}", json.writeValueAsString(user));

		XmlAnnotationIntrospector introspector = new XmlAnnotationIntrospector();
		introspector.setNamingStrategy(new UpperCaseUnderscoreStrategy());
		XmlMapper xml = new XmlMapper();
		// The introspector gets its own strategy instance for the root element name, so UserInfo
		// becomes USER_INFO, while the mapper's strategy renames the properties.
		xml.setAnnotationIntrospector(introspector);
		xml.setPropertyNamingStrategy(new UpperCaseUnderscoreStrategy());
		assertEquals("<USER_INFO><USER_NAME>kim</USER_NAME><MEMO/></USER_INFO>", xml.writeValueAsString(user));
		Member member = new Member();
		member.setUserName("lee");
		// Member inherits both renamed properties, but its annotated root name stays "member"
		// instead of becoming MEMBER.
		assertEquals("<member><USER_NAME>lee</USER_NAME><MEMO/></member>", xml.writeValueAsString(member));
	}
}
