package kr.branezo.web.json.jackson.databind;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;

/**
 * <pre>
 * {@code UpperCaseUnderscoreStrategy}
 *     Snake case naming strategy with upper-case names
 * </pre>
 *
 *
 */
public class UpperCaseUnderscoreStrategy extends PropertyNamingStrategy.SnakeCaseStrategy {

    /**
     * Serialization ID 
     */
    private static final long serialVersionUID = 6885055474600289425L;

    @Override
    public String translate(String input) {
        // Snake case from the parent is upper-cased, so "userName" becomes "user_name" and then
        // "USER_NAME".
        return super.translate(input).toUpperCase();
    }

}
