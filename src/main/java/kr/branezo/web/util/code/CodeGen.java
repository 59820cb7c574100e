/*
 * Builds random strings from SecureRandom over fixed character sets: digits with both letter
 * cases, digits with upper case, letters only, or digits only, plus a random UUID string. Each
 * generator draws an index per position and turns it into a character by adding an offset that
 * lands it in the right ASCII run. The two-argument genCode keeps drawing mixed codes until the
 * given CodeHelper accepts one, so the helper alone decides when the loop ends.
 */
package kr.branezo.web.util.code;

import java.security.SecureRandom;
import java.util.UUID;

import org.springframework.stereotype.Component;

@Component
public class CodeGen {
	private final int CHAR_A = 65;
	private final int CHAR_a = 97;
	
	public CodeGen() {
		
	}
	
	/* case (0 ~ 61)
	 * 0 ~ 9   -> '0' ~ '9'
	 * 10 ~ 35 -> 'A' ~ 'Z'
	 * 36 ~ 61 -> 'a' ~ 'z'
	 */
	public String genCode(int len) {
		SecureRandom ran = new SecureRandom();
		String rnd = "";
	    // A len of zero or less skips the loop and returns the empty string.
	    for (int i = 0; i < len; i++) {
	        int z = ran.nextInt(62);

	        if (z < 10) { //digit
	            // Index 0 plus 48 gives '0' and 9 gives '9'.
	            z += 48;
	        } else if (z < 36) { //UPPER
	            // Index 10 plus 55 gives 'A' (65) and 35 gives 'Z' (90).
	            z += 55;
	        } else { //LOWER
	            // Index 36 plus 61 gives 'a' (97) and 61 gives 'z' (122).
	            z += 61;
	        }

	        rnd += (char) (z);
	    }
	    return rnd;
	}
	
	/* case (0 ~ 35)
	 * 0 ~ 9   -> '0' ~ '9'
	 * 10 ~ 35 -> 'A' ~ 'Z'
	 */
	public String genUpperCode(int len) {
		SecureRandom ran = new SecureRandom();
		String rnd = "";
	    for (int i = 0; i < len; i++) {
	        int z = ran.nextInt(36);

	        if (z < 10) { //digit
	            z += 48;
	        } else { //UPPER
	            z += 55;
	        }
	        rnd += (char) (z);
	    }
	    return rnd;
	}
	
	/* case (0 ~ 51)
	 * 0 ~ 25  -> 'A' ~ 'Z'
	 * 26 ~ 51 -> 'a' ~ 'z'
	 */
	public String genAlpha(int len) {
		SecureRandom ran = new SecureRandom();
		String rnd = "";
	    for (int i = 0; i < len; i++) {
	        int z = ran.nextInt(52);

	        if (z < 26) { //UPPER
	            z += CHAR_A;
	        } else { //lower
	            // Index 26 plus 71 gives 'a' and 51 gives 'z'.
	            z += (CHAR_a-26);
	        }
	        rnd += (char) (z);
	    }
	    return rnd;
	}
	
	/* case (0 ~ 9).length
	 * 10
	 */
	public String genDigit(int len) {
		SecureRandom ran = new SecureRandom();
		String rnd = "";
	    for (int i = 0; i < len; i++) {
	        // Appending an int adds its single decimal digit, so each pass adds exactly one
	        // character.
	        rnd += ran.nextInt(10);
	    }
	    return rnd;
	}
	
	public String getMessageId() {
		return UUID.randomUUID().toString();
	}
	
	public String genCode(int len, CodeHelper helper) {
		String rnd = null;
		// There is no attempt limit here; the loop stops only when valid returns true or throws.
		do {
			rnd = this.genCode(len);
			
			if(!helper.valid(rnd)) {
				rnd = null;
			}
		} while(rnd == null);
		
		return rnd;
	}
}
