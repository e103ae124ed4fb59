/*
 * Checks that beans survive XML round trips through a string, a file and a stream. It also checks
 * that JDBC settings beans compare, hash and build their connection string from field values, and
 * that an unknown Spring bean name is refused. Each round trip encodes one fresh settings bean and
 * compares the decoded copy with another fresh one.
 */
package org.pelravio.beans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.pelravio.exceptions.WrappedException;
import org.pelravio.injection.SpringApplicationContext;
import org.pelravio.util.XMLSerialUtilities;

class GenericObjectBeanTest {

	/**
	 * Subclass with a Timestamp property, used to see whether a nanosecond fraction survives XML
	 * encoding.
	 */
	public static class StampedBean extends GenericObjectBean {
		private Timestamp stamp;

		public Timestamp getStamp() {
			return stamp;
		}

		public void setStamp(Timestamp stamp) {
			this.stamp = stamp;
		}
	}

	/**
	 * Builds a new, equal bean on each call, so assertEquals compares field values rather than one
	 * shared instance.
	 */
	private static JdbcConnSettingBean settings() {
		return new JdbcConnSettingBean("sa", "secret", "jdbc:hsqldb:mem:x", "org.hsqldb.jdbcDriver");
	}

	@Test
	void jdbcSettingsSurviveStringFileAndStream() throws Exception {
		JdbcConnSettingBean fromString = new JdbcConnSettingBean();
		fromString.decodeFromXMLString(settings().encodeToXMLString());
		assertEquals(settings(), fromString);
		assertEquals("secret", fromString.getDbPassword());

		File file = Files.createTempFile("bean", ".xml").toFile();
		settings().encodeToXMLFile(file);
		assertEquals(settings(), GenericObjectBean.decodeXMLFromFile(file));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		settings().encodeToXMLOutputStream(out);
		JdbcConnSettingBean fromStream = new JdbcConnSettingBean();
		fromStream.decodeFromXMLInputStream(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(settings(), fromStream);
	}

	@Test
	void jdbcSettingsWithUnsetFieldsHashAndTheConnectionStringIsEncoded() {
		// Two beans with no fields set must be equal and share a hash code, or the set would hold
		// two entries.
		assertEquals(1, new HashSet<>(List.of(new JdbcConnSettingBean(), new JdbcConnSettingBean())).size());
		JdbcConnSettingBean bean = new JdbcConnSettingBean("sa", "p&q=1", "jdbc:x://h/db?ssl=true", "driver");
		// The URL already carries a query, so user and password are joined with "&". The
		// password's "&" and "=" are percent-encoded, so p&q=1 becomes p%26q%3D1.
		assertEquals("jdbc:x://h/db?ssl=true&user=sa&password=p%26q%3D1", bean.getConnectionStr());
	}

	@Test
	void xmlSerialUtilitiesUsesTheSpringSerializerAndKeepsTimestamps() throws Exception {
		StampedBean bean = new StampedBean();
		// Timestamp.equals compares nanoseconds, so the whole nine-digit fraction must come back,
		// not just the milliseconds.
		bean.setStamp(Timestamp.valueOf("2026-12-12 10:15:30.123456789"));
		String xml = XMLSerialUtilities.encodeXML(bean, null);
		StampedBean decoded = (StampedBean) XMLSerialUtilities.decodeXML(StampedBean.class, xml, null);
		assertEquals(bean.getStamp(), decoded.getStamp());
	}

	@Test
	void anUnknownSpringBeanIsRefused() {
		WrappedException e = assertThrows(WrappedException.class, () -> SpringApplicationContext.getBeanByName("NoSuchBean"));
		// The refused name is carried as the exception's first argument.
		assertEquals("NoSuchBean", e.getArguments().get(0));
	}
}
