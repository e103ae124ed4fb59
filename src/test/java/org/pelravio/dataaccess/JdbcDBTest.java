/*
 * Exercises JdbcDB against in-memory HSQLDB: plain and prepared statements of each kind,
 * primary-key lookup, refused commands and disconnecting. It also checks the table descriptions
 * that main logs against a database served over HSQL. Each test gets its own connection from
 * connect() and reads results through DBResults, whose cells arrive as strings. The last test
 * checks the SqlUtilities classifier that decides how a statement runs.
 */
package org.pelravio.dataaccess;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.hsqldb.server.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.pelravio.exceptions.WrappedException;

class JdbcDBTest {

	private JdbcDB db;
	private Connection connection;

	@BeforeEach
	void connect() throws Exception {
		db = new JdbcDB("sa", "", "jdbc:hsqldb:mem:jdbcdbtest", "org.hsqldb.jdbcDriver");
		connection = db.connect();
	}

	@AfterEach
	void disconnect() throws Exception {
		// The named in-memory database lives as long as the JVM, so every table is dropped here to
		// let the next test create T again.
		db.execute(connection, "DROP SCHEMA PUBLIC CASCADE");
		db.disconnect(connection);
	}

	/**
	 * Returns a mutable ArrayList, the type executePS takes. Arrays.asList keeps null entries, so
	 * params(2, null) binds a SQL null.
	 */
	private static ArrayList<Object> params(Object... values) {
		return new ArrayList<>(Arrays.asList(values));
	}

	/**
	 * Finds the named column's index in the header and collects that cell from each row. It casts
	 * to String because DBResults holds cells as text: ID 1 reads back as "1".
	 */
	private static List<String> column(DBResults results, String name) {
		int index = results.getColumnNames().indexOf(name);
		return Arrays.stream(results.getRows()).map(row -> (String) row[index]).toList();
	}

	@Test
	void mainDescribesModuleOnTheServer() throws Exception {
		// main is expected to describe MODULE on a database named resilientdesktopdb served at
		// localhost. So a server with that name is started, backed by memory and told not to exit
		// the JVM on shutdown.
		Server server = new Server();
		server.setDatabaseName(0, "resilientdesktopdb");
		server.setDatabasePath(0, "mem:resilientdesktopdb");
		server.setSilent(true);
		server.setNoSystemExit(true);
		server.start();
		StringWriter log = new StringWriter();
		// main's output is read from the JdbcDB logger. The appender is removed in finally so
		// later tests do not write into this writer.
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		Logger.getLogger(JdbcDB.class).addAppender(appender);
		try {
			JdbcDB serverDb = new JdbcDB("sa", "", "jdbc:hsqldb:hsql://localhost/resilientdesktopdb", "org.hsqldb.jdbcDriver");
			Connection serverConnection = serverDb.connect();
			// MODULE must exist before main runs, since the assertions look for it in both
			// descriptions.
			serverDb.execute(serverConnection, "CREATE TABLE MODULE (ID INTEGER PRIMARY KEY, NAME VARCHAR(40))");
			serverDb.disconnect(serverConnection);

			JdbcDB.main(new String[0]);
		} finally {
			Logger.getLogger(JdbcDB.class).removeAppender(appender);
			server.shutdown();
		}
		// Splitting on the marker gives the text before the first description plus one piece per
		// description. So 3 pieces mean exactly two were logged: the first names both columns, the
		// second has a 1 after ID.
		String[] descriptions = log.toString().split("table desc = ");
		assertEquals(3, descriptions.length, log.toString());
		assertTrue(descriptions[1].contains("[MODULE][ID]") && descriptions[1].contains("[MODULE][NAME]"), descriptions[1]);
		assertTrue(descriptions[2].contains("[MODULE][ID][1]"), descriptions[2]);
	}

	@Test
	void executeRunsEachKindOfStatement() throws Exception {
		// A DDL statement reports 0 rows affected.
		assertEquals(0, db.execute(connection, "create table T (ID INTEGER PRIMARY KEY, NAME VARCHAR(20))").getRowsAffected());
		db.executePS(connection, "INSERT INTO T VALUES (?, ?)", params(1, "one"));
		db.executePS(connection, "INSERT INTO T VALUES (?, ?)", params(2, "two"));
		db.execute(connection, "CREATE TABLE COPY (ID INTEGER, NAME VARCHAR(20))");

		// Each data change reports its own row count: 2 rows copied, 2 updated and later 2
		// deleted.
		assertEquals(2, db.execute(connection, "insert into COPY select * from T").getRowsAffected());
		assertEquals(2, db.execute(connection, "Update COPY set NAME = UPPER(NAME)").getRowsAffected());
		DBResults selected = db.execute(connection, "SELECT ID, NAME FROM COPY ORDER BY ID");
		assertTrue(selected.isResultsOfQuery());
		assertEquals(List.of("ID", "NAME"), selected.getColumnNames());
		assertArrayEquals(new Object[][] {{"1", "ONE"}, {"2", "TWO"}}, selected.getRows());

		db.execute(connection, "ALTER TABLE COPY ADD COLUMN NOTE VARCHAR(10)");
		// describe works with and without a trailing semicolon and lists columns in table order,
		// including the one just added.
		assertEquals(List.of("ID", "NAME", "NOTE"), column(db.execute(connection, "describe copy;"), "COLUMN_NAME"));
		assertEquals(List.of("ID", "NAME", "NOTE"), column(db.execute(connection, "describe copy"), "COLUMN_NAME"));
		assertEquals(2, db.execute(connection, "DELETE FROM COPY").getRowsAffected());
		db.execute(connection, "DROP TABLE COPY");
		// After DROP, a query on the table fails with the query error key instead of returning an
		// empty result.
		WrappedException dropped = assertThrows(WrappedException.class, () -> db.execute(connection, "SELECT * FROM COPY"));
		assertEquals("JdbcDB.ProblemExecutingQuerySQL", dropped.getErrorKey());
	}

	@Test
	void executePSBindsParametersAndLongStrings() throws Exception {
		db.execute(connection, "CREATE TABLE T (ID INTEGER PRIMARY KEY, NAME VARCHAR(1000))");
		// A value 45 characters longer than MAXVARCHARSIZE is bound and read back whole.
		String longName = "x".repeat(SqlUtilities.MAXVARCHARSIZE + 45);
		assertEquals(1, db.executePS(connection, "INSERT INTO T VALUES (?, ?)", params(1, longName)).getRowsAffected());
		assertEquals(1, db.executePS(connection, "INSERT INTO T VALUES (?, ?)", params(2, null)).getRowsAffected());
		assertEquals(1, db.executePS(connection, "UPDATE T SET NAME = ? WHERE ID = ?", params("two", 2)).getRowsAffected());

		DBResults rows = db.executePS(connection, "SELECT NAME FROM T WHERE ID = ?", params(1));
		assertArrayEquals(new Object[][] {{longName}}, rows.getRows());
		assertEquals(1, db.executePS(connection, "DELETE FROM T WHERE NAME = ?", params("two")).getRowsAffected());
		// For a query, rowsAffected counts returned rows, so count(*) gives 1. A null parameter
		// list is accepted.
		assertEquals(1, db.executePS(connection, "select count(*) from T", null).getRowsAffected());
		// executePS refuses EXPLAIN PLAN.
		assertThrows(WrappedException.class, () -> db.executePS(connection, "EXPLAIN PLAN FOR SELECT * FROM T", null));
	}

	@Test
	void primaryKeysAndRefusedStatements() throws Exception {
		db.execute(connection, "CREATE TABLE T (A INTEGER, B INTEGER, C INTEGER, PRIMARY KEY (A, B))");
		// Both columns of the composite key come back in key order.
		assertEquals(List.of("A", "B"), column(db.retrievePrimaryKeysInfo(connection, "T"), "COLUMN_NAME"));

		// ROLLBACK is not a statement type execute handles and is refused with the unknown-type
		// key.
		WrappedException refused = assertThrows(WrappedException.class, () -> db.execute(connection, "rollback;"));
		assertEquals("JdbcDB.UnknownSQLCommandType", refused.getErrorKey());
	}

	@Test
	void disconnectingAClosedConnectionIsRefused() throws Exception {
		Connection other = db.connect();
		db.disconnect(other);
		assertTrue(other.isClosed());
		// Closing an already closed connection, or null, throws instead of being ignored.
		assertThrows(WrappedException.class, () -> db.disconnect(other));
		assertThrows(WrappedException.class, () -> db.disconnect(null));
	}

	@Test
	void dbResultsDropsAllNullRowsAndBlanksNullCells() {
		// Rows whose cells are all null are dropped and the remaining nulls become "". So four
		// input rows give two rows and a rowsAffected of 2.
		DBResults results = new DBResults(new Object[][] {{null, null}, {"a", null}, {null, null}, {null, "b"}});
		assertArrayEquals(new Object[][] {{"a", ""}, {"", "b"}}, results.getRows());
		assertEquals(2, results.getRowsAffected());
	}

	@Test
	void sqlTypeComesFromTheFirstWordInAnyCaseUpToASemicolon() {
		// The type comes from the first word, matched in any case and cut at a semicolon:
		// "drop;select 1" is a DROP. "SELECTX" is unknown, and so is anything with a leading
		// space.
		assertEquals(SqlUtilities.SELECT_SQL, SqlUtilities.getSqlType("sElEcT * from t"));
		assertEquals(SqlUtilities.DESC_SQL, SqlUtilities.getSqlType("DESCRIBE t;"));
		assertEquals(SqlUtilities.DROP_SQL, SqlUtilities.getSqlType("drop;select 1"));
		assertEquals(SqlUtilities.UNKNOWN_SQL, SqlUtilities.getSqlType("SELECTX * from t"));
		assertEquals(SqlUtilities.UNKNOWN_SQL, SqlUtilities.getSqlType(" SELECT 1"));
	}
}
