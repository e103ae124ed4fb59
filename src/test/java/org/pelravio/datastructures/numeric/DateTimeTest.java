/*
 * Checks that DateTime parses a mail Date header with the first accepted mail format, formats it
 * again in the JVM's default zone, and refuses text that does not match.
 */
package org.pelravio.datastructures.numeric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.pelravio.exceptions.WrappedException;
import org.pelravio.mail.MailMessageBean;

class DateTimeTest {

	@Test
	void parsesAMailDateAndFormatsItAgain() throws Exception {
		DateTime dateTime = new DateTime("Sat, 12 Dec 2026 10:15:30 +0200", MailMessageBean.ACCEPTABLE_DATE_FORMATS[0]);
		// 10:15 at +0200 is 08:15 UTC. SimpleDateFormat formats in the default zone, so the
		// expected strings hold when that zone is UTC.
		assertEquals("2026-12-12 08:15:30", dateTime.getFormattedDateCustom("yyyy-MM-dd HH:mm:ss"));
		dateTime.setDisplayFormat(MailMessageBean.DISPLAYFORMAT);
		assertEquals("12/12/26 08:15AM (UTC)", dateTime.toString());
	}

	@Test
	void refusesTextThatDoesNotMatchTheFormat() {
		// Without the leading weekday and comma, the text does not match the first mail format.
		assertThrows(WrappedException.class, () -> new DateTime("12 Dec 2026 10:15:30 +0200", MailMessageBean.ACCEPTABLE_DATE_FORMATS[0]));
	}

	@Test
	void currentTimeInAFormat() throws Exception {
		long before = System.currentTimeMillis();
		assertTrue(DateTime.getCurrentTimeStamp().getTime() >= before);
		assertTrue(DateTime.getCurrentDateTimeInFormat("hh:mm:ss").matches("\\d\\d:\\d\\d:\\d\\d"));
	}
}
