/*
 * Checks small utilities: Generator's timestamped, zero-padded sequence names, and CodeGen's
 * random strings with their retry loop around a validating helper. It also checks FilenameHelper
 * as that helper for picking an unused file name, and VersionUtil's part-by-part numeric
 * comparison. The FilenameHelper tests use a JUnit temporary directory, so the folders and files
 * they create are removed afterwards.
 */
package kr.branezo.web.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import kr.branezo.web.exception.BizException;
import kr.branezo.web.util.code.CodeGen;
import kr.branezo.web.util.code.FilenameHelper;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilJobsTest {

	@Test
	void generatorBuildsPaddedSequenceAndWrapsAtLimit() {
		Generator generator = new Generator();
		generator.setUnique("S1");
		// Size 3 pads the counter to three digits, and limit 3 is the value at which it wraps.
		generator.setSize(3);
		generator.setLimit(3);

		long before = System.currentTimeMillis();
		String first = generator.gen("P", ".txt");
		assertTrue(first.matches("P\\d{13}_S1001\\.txt"), first);
		// The 13 characters after the one-letter prefix are the current time in milliseconds,
		// checked to fall within the call.
		long millis = Long.parseLong(first.substring(1, 14));
		assertTrue(millis >= before && millis <= System.currentTimeMillis());

		// The second call counts on to 002.
		assertTrue(generator.gen("P", "").endsWith("_S1002"));
		// the third call reaches the limit and wraps to 0
		assertTrue(generator.gen("P", "").endsWith("_S1000"));
		// After the wrap to 000 the counter goes on from 001.
		assertTrue(generator.gen("P", "").endsWith("_S1001"));
	}

	@Test
	void codeGenDrawsFromEachAlphabet() {
		CodeGen codeGen = new CodeGen();
		assertTrue(codeGen.genCode(200).matches("[0-9A-Za-z]{200}"));
		assertTrue(codeGen.genUpperCode(200).matches("[0-9A-Z]{200}"));
		assertTrue(codeGen.genAlpha(200).matches("[A-Za-z]{200}"));
		assertTrue(codeGen.genDigit(200).matches("[0-9]{200}"));
		// A length of zero gives an empty string.
		assertEquals("", codeGen.genCode(0));
		assertEquals(36, UUID.fromString(codeGen.getMessageId()).toString().length());
		// genCode(len, helper) draws until the helper accepts
		int[] calls = {0};
		// The helper rejects the first two drawn codes and accepts the third, so genCode draws
		// three times and returns a 4-character code.
		String code = codeGen.genCode(4, c -> ++calls[0] == 3);
		assertEquals(3, calls[0]);
		assertEquals(4, code.length());
	}

	@Test
	void filenameHelperGivesAFreeNameAndCreatesTheFolder(@TempDir Path root) throws Exception {
		FilenameHelper helper = new FilenameHelper(root.toString(), "/img/2024", "png");
		// After genCode the helper holds the accepted name, and the target folder exists.
		String code = new CodeGen().genCode(6, helper);

		assertTrue(Files.isDirectory(root.resolve("img/2024")));
		assertEquals(code + ".png", helper.getFileName());
		// The path joins the root, the folder, File.separator and the name with its extension.
		assertEquals(root + "/img/2024" + File.separator + code + ".png", helper.getFilePath());
		assertFalse(new File(helper.getFilePath()).exists());

		// an existing file is refused
		Files.createFile(root.resolve("img/2024/taken.png"));
		// valid takes the bare name and adds the extension itself.
		assertFalse(helper.valid("taken"));
	}

	@Test
	void filenameHelperGivesUpAfterItsLimitOfTakenNames(@TempDir Path root) throws Exception {
		FilenameHelper helper = new FilenameHelper(root.toString(), "/x", "txt");
		Files.createDirectories(root.resolve("x"));
		Files.createFile(root.resolve("x/taken.txt"));
		// Eleven refusals in a row return false, and the twelfth throws BizException; a free name
		// is still accepted after that.
		for (int i = 0; i <= 10; i++) {
			assertFalse(helper.valid("taken"));
		}
		assertThrows(BizException.class, () -> helper.valid("taken"));
		assertTrue(helper.valid("free"));
	}

	@Test
	void versionsCompareNumericallyPartByPart() {
		// Parts compare as numbers, so 10 beats 9, and missing parts count as zero, so 1.2 equals
		// 1.2.0.
		assertTrue(VersionUtil.isGreaterThan("1.10.0", "1.9.2"));
		assertFalse(VersionUtil.isGreaterThan("1.2", "1.2.0"));
		assertTrue(VersionUtil.is("1.2", "1.2.0"));
		assertTrue(VersionUtil.isGreaterThanOrEqualTo("2.0", "1.99.99"));
		assertTrue(VersionUtil.isGreaterThanOrEqualTo("1.2.0", "1.2"));
		assertTrue(VersionUtil.isLessThan("1.9.2", "1.10"));
		assertFalse(VersionUtil.isLessThan("1.2.0", "1.2"));
		assertTrue(VersionUtil.isLessThanOrEqualTo("1.2.0", "1.2"));
		assertFalse(VersionUtil.isLessThanOrEqualTo("1.2.1", "1.2"));
	}
}
