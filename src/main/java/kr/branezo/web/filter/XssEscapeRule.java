/*
 * Stateless, with escape as its single overridable method, called once for each value the filter
 * or module passes in.
 */
package kr.branezo.web.filter;

import org.springframework.web.util.HtmlUtils;

/**
 * Default escape rule of XssFormFilter and JsonXssModule: escapes the HTML special characters
 * &lt; &gt; &amp; &quot; and &#39;. A subclass named by the filter's escapeRule parameter may
 * change it.
 */
public class XssEscapeRule {

	public String escape(String value) {
		// A missing parameter is null and stays null.
		if (value == null) {
			return null;
		}
		// Special characters become entities, so <b> turns into &lt;b&gt;. With the charset given,
		// other characters such as Korean text stay as they are rather than becoming numeric
		// references.
		return HtmlUtils.htmlEscape(value, "UTF-8");
	}
}
