/*
 * Exercises the static helpers in org.pelravio.util, one test per group: string substitution and
 * tokenising, regex search and escaping, sorting and converting collections, reflective lookup and
 * invocation, byte packing, number encoding and named timers. Failures are mostly checked by the
 * error key on WrappedException. The timer test relies on a clock key that must be started before
 * it is read and throws once stopped.
 */
package org.pelravio.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.pelravio.beans.JdbcConnSettingBean;
import org.pelravio.datastructures.IndexedHashMap;
import org.pelravio.exceptions.WrappedException;

class UtilitiesTest {

	@Test
	void stringUtilities() {
		// Replacement values containing $ and a backslash are expected to come through literally,
		// not as regex replacement syntax.
		assertEquals("a $1 and c:\\x", StringUtilities.replaceArguments("a {0} and {1}", List.of("$1", "c:\\x")));
		assertEquals(List.of("abc\n", "de\n"), StringUtilities.chopIntoMaxLines("abcde", 3));
		assertEquals(List.of("a", "b", "c"), StringUtilities.grabTokens("a,b;;c", ",;"));
		IndexedHashMap map = new IndexedHashMap();
		map.put("a.b", "$");
		// The key "a.b" contains a regex metacharacter, yet only the literal text is replaced and
		// the "$" value is inserted as is.
		assertEquals("x$y", StringUtilities.replaceUsingUnescapedMap("xa.by", map));
	}

	@Test
	void regExUtilities() throws Exception {
		// Each match yields the whole match followed by its groups; the optional digit group is
		// unmatched for "b" and is expected as null, which is why Arrays.asList is used, since
		// List.of rejects nulls.
		assertEquals(List.of(List.of("a1", "a", "1"), Arrays.asList("b", "b", null)), RegExUtilities.findGroups("a1 b", "([ab])(\\d)?"));
		assertEquals(List.of("12", "345"), RegExUtilities.findMatches("x12y345", "\\d+"));
		String specials = "\\/.*+?|()[]{}^$";
		// Escaping every special character and matching the result against the original text shows
		// the escaped pattern matches only literally.
		assertTrue(RegExUtilities.matches(specials, RegExUtilities.escapeRegExSpecialsGenerically(specials)));
		assertTrue(RegExUtilities.matches("HeLLo", RegExUtilities.caseInSensitivePatternFromKeyword("hello")));
		assertEquals("RegExUtilities.UnableToFindMatches",
				assertThrows(WrappedException.class, () -> RegExUtilities.findMatches("x", "(")).getErrorKey());
	}

	@Test
	void collectionsSortBothWaysSplitAndConvert() {
		ArrayList<Object> list = new ArrayList<>(List.of(5, 3, 9, 1, 3));
		CollectionUtilities.sortList(list, true);
		assertEquals(List.of(1, 3, 3, 5, 9), list);
		CollectionUtilities.sortList(list, false);
		assertEquals(List.of(9, 5, 3, 3, 1), list);
		int[] numbers = {4, 1, 3, 2};
		// Indexes 0 and 3 cover all four elements, so both ends are inclusive, and false gives
		// descending order.
		CollectionUtilities.mergeSortInt(numbers, 0, 3, false);
		assertArrayEquals(new int[] {4, 3, 2, 1}, numbers);

		Hashtable<String, String> table = new Hashtable<>();
		table.put("b", "2");
		table.put("a", "1");
		assertEquals(List.of("a", "b"), CollectionUtilities.sortHashtable(table, true).getOrderedKeys());

		LinkedList<Object> seven = new LinkedList<>(List.of(1, 2, 3, 4, 5, 6, 7));
		List split = CollectionUtilities.splitList(seven, 3);
		assertEquals(List.of(List.of(1, 2, 3), List.of(4, 5, 6), List.of(7)), split);
		assertTrue(split.get(2) instanceof LinkedList);

		assertEquals(List.of("a", "b"), CollectionUtilities.getUniqueList(new ArrayList<>(List.of("a", "b", "a"))));
		assertEquals(List.of("x", "", ""), CollectionUtilities.buildPaddedList(new ArrayList<>(List.of("x")), 3));
		assertEquals(1, CollectionUtilities.containsLikeIndex(List.of("abc", "xyz"), "y"));
		assertArrayEquals(new String[][] {{"a", "b"}, {"c"}}, CollectionUtilities.listOfListsTo2DStringArray(List.of(List.of("a", "b"), List.of("c"))));
		assertEquals(new Vector<>(List.of(new Vector<>(List.of("a")))), CollectionUtilities.twoDObjectArrayToVectorOfVector(new Object[][] {{"a"}}));
		assertEquals("[a, b]", CollectionUtilities.buildDeliminatedStrWithMarkers(new String[] {"a", "b"}, "[", "]", ", "));
	}

	/**
	 * Public so reflection can reach both(int, Long), whose mix of a primitive and a boxed
	 * parameter tests how lookups treat wrapper types.
	 */
	public static class Target {
		public String both(int count, Long big) {
			return count + ":" + big;
		}
	}

	@Test
	void reflectionUtilities() throws Exception {
		assertEquals("both", ReflectionUtilities.getMethod(Target.class, "both", new Class[] {Integer.class, Long.class}).getName());
		assertEquals("2:3", ReflectionUtilities.invokeMethod(new Target(), "both", new Object[] {2, 3L}));
		// A Long where the int parameter stands finds nothing, and the lookup returns null instead
		// of throwing.
		assertNull(ReflectionUtilities.getMethod(Target.class, "both", new Class[] {Long.class, Long.class}));
		// The primitive-aware lookup accepts Integer for int and long for Long, so it matches in
		// both directions.
		assertEquals("both", ReflectionUtilities.getMethodClassPrimitiveAware(new Target(), "both", new Class[] {Integer.class, long.class}).getName());
		assertEquals("ReflectionUtilities.UnableToGetMethod",
				assertThrows(WrappedException.class, () -> ReflectionUtilities.invokeMethod(new Target(), "none", new Object[0])).getErrorKey());
		assertTrue(ReflectionUtilities.getObject(JdbcConnSettingBean.class.getName()) instanceof JdbcConnSettingBean);
		assertEquals("ReflectionUtilities.UnableToGetClass",
				assertThrows(WrappedException.class, () -> ReflectionUtilities.getObject("no.such.Class")).getErrorKey());
	}

	@Test
	void bitWiseRoundTripsAndRefusals() throws Exception {
		// 255 and 65535 are the largest values one and two unsigned bytes hold, so these round
		// trips test the top of each range and the next value up is refused.
		assertEquals(255, BitWiseUtilities.convertOneByteToInt(BitWiseUtilities.convertIntToOneByte(255)));
		assertEquals(65535, BitWiseUtilities.convertTwoBytesToInt(BitWiseUtilities.convertIntToTwoBytes(65535)));
		assertEquals("BitWiseUtilities.LargerThanOneByte",
				assertThrows(WrappedException.class, () -> BitWiseUtilities.convertIntToOneByte(256)).getErrorKey());
		assertEquals("BitWiseUtilities.LargerThanTwoBytes",
				assertThrows(WrappedException.class, () -> BitWiseUtilities.convertIntToTwoBytes(65536)).getErrorKey());
		assertArrayEquals(new byte[] {1, 2, 3, 4}, BitWiseUtilities.convertIntToFourBytes(0x01020304));
		// A leading 0xF1 byte would make an int negative; returning a long keeps the value
		// unsigned, 0xF1020304.
		assertEquals(0xF1020304L, BitWiseUtilities.convertFourBytesToLong(new byte[] {(byte) 0xF1, 2, 3, 4}));
		assertThrows(WrappedException.class, () -> BitWiseUtilities.convertIntToOneByte(-1));
		assertThrows(WrappedException.class, () -> BitWiseUtilities.convertIntToFourBytes(-1));
		WrappedException shortArray = assertThrows(WrappedException.class, () -> BitWiseUtilities.convertFourBytesToLong(new byte[3]));
		assertTrue(shortArray.toString().startsWith("The byte array holds fewer than 4 bytes"));
	}

	@Test
	void encodingAndTiming() throws Exception {
		assertEquals("ff", EncodingUtilities.toHex("255"));
		assertEquals("-11", EncodingUtilities.convertNumber("-3", 10, 2));
		assertEquals("0196b61a9e257d58c63aad241f", EncryptionUtilities.generateWEPfromPassPhrase("a".getBytes()));

		TimingUtilities.startClock("t");
		Thread.sleep(20);
		// Elapsed time is in seconds, so a 20 ms sleep must read at least 0.02.
		assertTrue(TimingUtilities.getElaspsedTime("t") >= 0.02);
		assertTrue(TimingUtilities.toElaspsedStr("t").contains("Time Key=[t]"));
		TimingUtilities.stopClock("t");
		assertThrows(NullPointerException.class, () -> TimingUtilities.getElaspsedTime("t"));
	}
}
