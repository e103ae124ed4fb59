/*
 * Runs the demo main method of several utility classes and checks the lines they log through
 * log4j. logOf adds a WriterAppender with the pattern "%m%n" to the root logger for one main only,
 * so the captured text holds just the messages, one per line. The appender is removed in finally
 * so that appenders do not pile up across tests. StringUtilities also reads and writes sample
 * files, which the test prepares and then reads back.
 */
package org.pelravio.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.Test;
import org.pelravio.datastructures.IndexedHashMap;

/** Each demo main logs what it computes. */
class DemoMainsTest {

	/**
	 * Unlike Runnable, this lets a lambda throw checked exceptions.
	 */
	interface Main {
		void run() throws Exception;
	}

	private static String logOf(Main main) throws Exception {
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);
		Logger.getRootLogger().addAppender(appender);
		try {
			main.run();
		} finally {
			Logger.getRootLogger().removeAppender(appender);
		}
		return log.toString();
	}

	@Test
	void regExUtilities() throws Exception {
		String log = logOf(() -> RegExUtilities.main(new String[0]));
		assertTrue(log.contains("groups = [[onetwotwo, onetwotwo, one, two], [onetwo, onetwo, one, two]]"), log);
		assertTrue(log.contains("match list = [onetwotwoonetwo]"), log);
	}

	@Test
	void stringUtilitiesReplacesArgumentsAndTabsOfSampleTxt() throws Exception {
		File sample = new File("\\sample.txt");
		// Tab stops fall every 4 columns: "ab\tcd" becomes "ab  cd" and "\tx" becomes four spaces
		// then x.
		Files.writeString(sample.toPath(), "ab\tcd\n\tx\n");
		String log = logOf(() -> StringUtilities.main(new String[0]));
		assertTrue(log.contains("This is a test replacement message"), log);
		assertEquals("ab  cd\n    x\n", Files.readString(new File("\\sample_out.txt").toPath()));
	}

	@Test
	void encodingEncryptionAndCollectionUtilities() throws Exception {
		assertTrue(logOf(() -> EncodingUtilities.main(new String[0]))
				.contains("decimal = [1024], hex = [400], octal = [2000], binary = [10000000000]"));
		assertTrue(logOf(() -> EncryptionUtilities.main(new String[0])).contains("input = [examplepass4], wep = [a4962f9e1975e82ffc523310ef]"));
		String collections = logOf(() -> CollectionUtilities.main(new String[0]));
		assertTrue(collections.contains("list = [Black][Blue][Silver][White]"), collections);
		assertTrue(collections.contains("copy2 = (Blue,Silver,White,Black,,,)"), collections);
	}

	@Test
	void indexedHashMap() throws Exception {
		String log = logOf(() -> IndexedHashMap.main(new String[0]));
		// endsWith checks that the map is the last thing logged, with key2 absent and the other
		// keys in insertion order.
		assertTrue(log.endsWith("theMap = IndexedHashMap:\n[key1] [value1]\n[key3] [value3]\n[key4] [value4]\n\n"), log);
	}
}
