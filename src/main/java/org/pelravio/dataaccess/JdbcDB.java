/*
 * Wraps JDBC access for one set of connection settings. Construction loads the driver class named
 * in the settings, and connect opens a connection with auto commit off. Callers pass that
 * connection to the execute methods and finally to disconnect. execute and executePS classify the
 * SQL text through SqlUtilities.getSqlType and route it to a query, an update or a metadata
 * lookup. Result sets become a GenericVoVTableModel of string cells wrapped in a DBResults, while
 * updates yield a DBResults holding only a row count; the loaded-driver list is static and shared
 * by every instance, and this class never calls commit or rollback.
 */
package org.pelravio.dataaccess;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelravio.beans.JdbcConnSettingBean;
import org.pelravio.datastructures.tabular.GenericVoVTableModel;
import org.pelravio.exceptions.WrappedException;

/**
 * 
 * Class to wrapper JDBC interfaces.
 */
public class JdbcDB
{
	/** Commons Logging instance. */
	private static Log log = LogFactory.getLog(JdbcDB.class);

	/**
	 * Static, so Class.forName runs at most once per driver class name that loads successfully,
	 * whichever instance asks first.
	 */
	private static List loadedDrivers = new Vector();

	/**
	 * Read by connect for URL, user and password.
	 */
	private JdbcConnSettingBean connBean;

	public JdbcDB(String dbUser, String dbPassword, String dbURL, String dbDriver)
			throws WrappedException
	{
		// Packs the four strings into a settings bean so both constructors go through the same
		// driver loading in init.
		this(new JdbcConnSettingBean(dbUser, dbPassword, dbURL, dbDriver));
	}

	public JdbcDB(JdbcConnSettingBean connBean) throws WrappedException
	{
		this.connBean = connBean;
		// Loading the driver here makes an unknown driver class name fail at construction rather
		// than at connect.
		init(connBean);
	}

	/**
	 * Function used to init the class; loads the JDBC driver once
	 * 
	 * @param connBean
	 *            connection settings holding the JDBC driver class name
	 */
	public void init(JdbcConnSettingBean connBean) throws WrappedException
	{
		String dbDriver = connBean.getDbDriver();
		if (!loadedDrivers.contains(dbDriver))
		{
			try
			{
				// The bean's toString masks the password with "*", so this log line does not print
				// it.
				log.info(new StringBuffer("---> JdbcDB.java::init() connBean = ").append(connBean)
						.toString());
				// Loading the class lets a classic JDBC driver register itself with DriverManager
				// through its static initializer.
				Class driverClass = Class.forName(dbDriver);
				// The name is recorded only after a successful load, so a name that failed is
				// tried again on the next init.
				loadedDrivers.add(dbDriver);
				log.info(new StringBuffer("---> JdbcDB.java::init() driverClass = ").append(
						driverClass).toString());
			}
			catch (ClassNotFoundException e)
			{
				throw new WrappedException("JdbcDB.UnableToLoadDBDriver", e);
			}
		}
	}

	/**
	 * Function used to create a connection instance with auto commit disabled
	 */
	public Connection connect() throws WrappedException
	{
		Connection connection = null;
		try
		{

			// connect to the database
			connection = DriverManager.getConnection(connBean.getDbURL(), connBean.getDbUser(),
					connBean.getDbPassword());
			// With auto commit off, statements run through execute or executePS on this connection
			// stay in one transaction until the caller commits or rolls back.
			connection.setAutoCommit(false);

			log.info(new StringBuffer("<--- JdbcDB.java::connect() [").append(connection).append(
					"] ---> ").toString());
			return connection;
		}
		catch (Exception e)
		{
			// Any failure, such as a refused URL or bad credentials, is reported under this one
			// key with the cause attached.
			throw new WrappedException("JdbcDB.UnableToConnect", e);

		}
	}

	/**
	 * Function used to close a connection instance
	 * 
	 * @param connection
	 *            the connection to close
	 */
	public void disconnect(Connection connection) throws WrappedException
	{
		try
		{
			// The exceptions thrown here and for an already closed connection are caught at the
			// catch below and replaced by ProblemClosingConnection without a cause, so callers see
			// that key for every failure.
			if (connection == null)
				throw new WrappedException("JdbcDB.NoConnectionToDisconnect");
			else
			{
				if (!(connection.isClosed()))
				{
					connection.close();
					log.info(new StringBuffer("<--- JdbcDB.java::disconnect() [")
							.append(connection).append("] ---> ").toString());
					// Nulling the local parameter only tells the finally block that close
					// succeeded; the caller's reference is unchanged.
					connection = null;
				}
				else
					throw new WrappedException("JdbcDB.ConnectionAlreadyClosed");
			}
		}
		catch (Exception e)
		{
			throw new WrappedException("JdbcDB.ProblemClosingConnection");
		}
		// force connection closed
		finally
		{
			// Reached with a non-null connection only when the normal path did not finish; a
			// second close is attempted with its errors swallowed, so the exception from the catch
			// still propagates.
			if (connection != null)
				try
				{
					connection.close();
					log.info(new StringBuffer("<--- JdbcDB.java::disconnect() FORCED [").append(
							connection).append("] ---> ").toString());
					connection = null;
				}
				catch (Exception e)
				{
					/* nothing */
				}
		}
	}

	/**
	 * Function used to create execute a SQL statement
	 * 
	 * @param sqlString
	 *            SQL query statement
	 */
	public DBResults executeQuery(Connection connection, String sqlString) throws WrappedException
	{
		try
		{
			// Only forward reads with next are done on the result, so the scrollable type is not
			// relied on.
			Statement statement = connection.createStatement(
					ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			// Execute the query
			log.info(new StringBuffer("JdbcDB:executeQuery():sqlString = ")
					.append(sqlString).toString());
			// constructDBResults reads every row and already closes rs, so the rs.close below is a
			// repeated close, which JDBC treats as a no-op.
			ResultSet rs = statement.executeQuery(sqlString);
			DBResults dbResults = constructDBResults(rs);
			rs.close();
			statement.close();
			return dbResults;
		}
		catch (Exception e)
		{
			throw new WrappedException("JdbcDB.ProblemExecutingQuerySQL", e, sqlString);

		}
	}

	/**
	 * Function used to create execute a SQL statement
	 * 
	 * @param sqlString
	 *            SQL update statement
	 */
	public int executeUpdate(Connection connection, String sqlString) throws WrappedException
	{
		int rowsAffected = 0;
		try
		{
			Statement statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);

			// Execute the query
			log.debug(new StringBuffer("JdbcDB:executeUpdate():sqlString = ")
					.append(sqlString).toString());
			// JDBC returns 0 here for statements that change no rows, such as most DDL.
			rowsAffected = statement.executeUpdate(sqlString);

			statement.close();
			return rowsAffected;
		}
		catch (Exception e)
		{
			throw new WrappedException("JdbcDB.ProblemExecutingUpdateSQL", e, sqlString);

		}
	}

	/**
	 * 
	 * @param sqlString
	 *            SQL statement to execute
	 */
	public DBResults execute(Connection connection, String sqlString) throws WrappedException
	{

		DBResults results = null;
		int rowsAffected = 0;
		int sqlType = SqlUtilities.getSqlType(sqlString);
		log.info(new StringBuffer("---> JdbcDB.java::execute() sqlString = ").append(sqlString)
				.toString());
		// COMMIT_SQL, ROLLBACK_SQL and UNKNOWN_SQL are rejected, unlike in executePS, where
		// COMMIT_SQL goes down the query path.
		switch (sqlType)
		{
			// SQL query statement
			case SqlUtilities.SELECT_SQL:
				results = executeQuery(connection, sqlString);

			break;
			// Get the table description
			case SqlUtilities.DESC_SQL:
				// Takes the table name as the last word before the first ";", or of the whole
				// statement when it has none; for example "describe module;" gives "MODULE".
				int qsIndex = sqlString.indexOf(";");
				String describeStr = (qsIndex == -1 ? sqlString : sqlString.substring(0, qsIndex)).trim();
				int spIndex = describeStr.lastIndexOf(" ");
				String tableName = describeStr.substring(spIndex + 1);
				// The name reaches getColumns as a table-name pattern, so an underscore or percent
				// sign in it acts as a wildcard.
				results = retrieveTableDesc(connection, tableName.toUpperCase());
			break;

			case SqlUtilities.INSERT_SQL:
			case SqlUtilities.UPDATE_SQL:
			case SqlUtilities.DELETE_SQL:
			case SqlUtilities.ALTER_SQL:
				rowsAffected = executeUpdate(connection, sqlString);
				// A DBResults built from a count has null rows, so isResultsOfQuery reports false
				// for it.
				results = new DBResults(rowsAffected);
			break;
			case SqlUtilities.CREATE_SQL:
			case SqlUtilities.DROP_SQL:
				rowsAffected = executeUpdate(connection, sqlString);
				results = new DBResults(rowsAffected);

			break;

			case SqlUtilities.UNKNOWN_SQL:
			case SqlUtilities.COMMIT_SQL:
			case SqlUtilities.ROLLBACK_SQL:
				throw new WrappedException("JdbcDB.UnknownSQLCommandType");

			// Any type not named above leaves results null, so callers must handle a null return.
			default:
			break;
		}

		return results;
	}

	/**
	 * Function used get the table description
	 * 
	 * @param tableName
	 *            name of the table to describe
	 */
	public DBResults retrieveTableDesc(Connection connection, String tableName)
			throws WrappedException
	{
		DBResults dbResults = null;
		try
		{
			DatabaseMetaData metaData = connection.getMetaData();
			// A null catalog and schema pattern mean neither narrows the search, so same-named
			// tables in several schemas all add rows.
			ResultSet rs = metaData.getColumns(null, null, tableName, null);
			dbResults = constructDBResults(rs);

		}
		catch (SQLException e)
		{
			throw new WrappedException("JdbcDB.ProblemRetrievingTableInfo", e, tableName);
		}

		return dbResults;
	}

	/**
	 * Function used get the primary key information of a table
	 * 
	 * @param tableName
	 */
	public DBResults retrievePrimaryKeysInfo(Connection connection, String tableName)
			throws WrappedException
	{
		DBResults dbResults = null;
		try
		{
			DatabaseMetaData metaData = connection.getMetaData();
			// Gives one row per key column; the result set is closed inside constructTableModel.
			ResultSet rs = metaData.getPrimaryKeys(null, null, tableName);
			dbResults = constructDBResults(rs);

		}
		catch (SQLException e)
		{
			throw new WrappedException("JdbcDB.ProblemRetrievingTableInfo", e, tableName);
		}

		return dbResults;
	}

	/**
	 * Executes parametarized a given SQL string
	 * 
	 * @param connection
	 * @param sqlString
	 * @param params
	 * @return
	 * @throws WrappedException
	 */
	public DBResults executePS(Connection connection, String sqlString, ArrayList params)
			throws WrappedException
	{

		Statement statement = null;
		PreparedStatement preparedStatement = null;
		DBResults results = null;
		int rowsAffected = 0;
		int sqlType = SqlUtilities.getSqlType(sqlString);
		try
		{
			// A plain Statement is created in every case, even when a prepared statement is used,
			// which is why both are closed afterwards.
			statement = connection.createStatement();
			// valueOf, because params may be null and may hold nulls (see the branches below)
			String parameterStr = String.valueOf(params);
			log.info(new StringBuffer("[PREPARED STATEMENT] JdbcDB:execute():sqlString = ").append(
					sqlString).toString());
			log.info(new StringBuffer("[PREPARED STATEMENT] JdbcDB:execute():params = ").append(
					parameterStr).toString());

			switch (sqlType)
			{
			// SQL query statement
				case SqlUtilities.COMMIT_SQL:
				case SqlUtilities.SELECT_SQL:
					if (params != null)
					{
						// A non-null but empty parameter list still takes the prepared path.
						preparedStatement = SqlUtilities.buildPreparedStatement(connection,
								sqlString, params);

						results = constructDBResults(preparedStatement.executeQuery());

					}
					else
					{
						results = constructDBResults(statement.executeQuery(sqlString));
					}
				break;
				case SqlUtilities.INSERT_SQL:
				case SqlUtilities.UPDATE_SQL:
				case SqlUtilities.DELETE_SQL:
				case SqlUtilities.ALTER_SQL:
					if (params != null)
					{
						preparedStatement = SqlUtilities.buildPreparedStatement(connection,
								sqlString, params);

						rowsAffected = preparedStatement.executeUpdate();

					}
					else
					{
						rowsAffected = statement.executeUpdate(sqlString);
					}
					// rowsAffected is only logged at the end; on the query and CREATE/DROP
					// branches it stays 0.
					results = new DBResults(rowsAffected);
				break;

				case SqlUtilities.CREATE_SQL:
				case SqlUtilities.DROP_SQL:
					if (params != null)
					{
						preparedStatement = SqlUtilities.buildPreparedStatement(connection,
								sqlString, params);

						// If execute reports no result set, the DBResults carries the update count.
						if (preparedStatement.execute())
							results = constructDBResults(preparedStatement.getResultSet());
						else
							results = new DBResults(preparedStatement.getUpdateCount());
					}
					else
					{
						if (statement.execute(sqlString))
							results = constructDBResults(statement.getResultSet());

						else
							results = new DBResults(statement.getUpdateCount());
					}

				break;

				case SqlUtilities.UNKNOWN_SQL:
					log
							.info("[PREPARED STATEMENT] JdbcDB:execute(): Unknown SQL type");
					throw new WrappedException("JdbcDB.UnknownSQLCommandType");
				// Types with no case here, such as DESC_SQL and ROLLBACK_SQL, leave results null
				// without an error.
				default:
			} // switch statement

		}
		catch (Exception e)
		{
			// The WrappedException for an unknown type also lands here, so it reaches the caller
			// as ProblemExecutingPS with the original as cause.
			log.info(new StringBuffer("Error executing statement: ").append(sqlString).toString());
			try
			{
				if (statement != null)
					statement.close();
				if (preparedStatement != null)
					preparedStatement.close();
			}
			catch (SQLException e1)
			{
			}

			throw new WrappedException("JdbcDB.ProblemExecutingPS", e, sqlString);

		}

		// On the success path a close failure is not swallowed; it replaces the results already
		// built with ProblemClosingStatement.
		try
		{
			if (statement != null)
				statement.close();
			if (preparedStatement != null)
				preparedStatement.close();
		}
		catch (Exception e)
		{
			log.info("[PREPARED STATEMENT] Error closing statement");
			throw new WrappedException("JdbcDB.ProblemClosingStatement", e);
		}

		log
				.debug(new StringBuffer("[PREPARED STATEMENT] JdbcDB:executePS():rowsAffected  = ")
						.append(rowsAffected).toString());

		return results;
	}

	/**
	 * Create a DBResults from a ResultSet
	 * 
	 */
	private DBResults constructDBResults(ResultSet rs) throws WrappedException
	{
		// DBResults then drops rows whose cells are all null and turns the remaining nulls into
		// empty strings; rows ["a", null] and [null, null] become one row ["a", ""].
		DBResults dbResults = new DBResults(constructTableModel(rs));
		return dbResults;
	}

	/**
	 * Create a table model from a ResultSet and close the ResultSet
	 * 
	 */
	private GenericVoVTableModel constructTableModel(ResultSet rs) throws WrappedException
	{
		try
		{
			ResultSetMetaData rsMetaData = rs.getMetaData();
			// Metadata columns are 1-based, so the loops run from 0 and ask for currentCol + 1.
			int cols = rsMetaData.getColumnCount();
			Vector columnNames = new Vector();
			for (int currentCol = 0; currentCol < cols; currentCol++)
			{
				columnNames.addElement(rs.getMetaData().getColumnName(currentCol + 1));
			}
			GenericVoVTableModel resultsTable = new GenericVoVTableModel(columnNames);
			int currentCol;
			resultsTable.deleteAllRows();

			boolean hasNext = rs.next();
			for (int currentRow = 0; hasNext; currentRow++)
			{

				Vector tmpRow = new Vector();

				for (currentCol = 0; currentCol < cols; currentCol++)
				{
					try
					{
						// getString turns values of any SQL type into a string, and SQL NULL into
						// null.
						tmpRow.addElement(rs.getString(currentCol + 1));

					}
					catch (SQLException se)
					{
						// A failing cell ends its row early, so that row has fewer cells than
						// there are column names.
						break; // Reached the end of a row
					}
				}

				resultsTable.addRow(tmpRow);
				hasNext = rs.next();
			}
			rs.close();
			return resultsTable;
		}
		catch (Exception e)
		{
			throw new WrappedException("JdbcDB.ProblemConstructingDBResults", e);
		}
	}

	/**
	 * Demonstration that connects with fixed settings, logs the column description and primary
	 * keys of one table, then disconnects; any error is only printed.
	 */
	public static void main(String[] args)
	{
		try
		{
			String dbUser = "sa";
			String dbPassword = "";
			String dbURL = "jdbc:hsqldb:hsql://localhost/resilientdesktopdb";
			String dbDriver = "org.hsqldb.jdbcDriver";

			JdbcConnSettingBean connBean = new JdbcConnSettingBean(dbUser, dbPassword, dbURL,
					dbDriver);
			JdbcDB db = new JdbcDB(connBean);
			Connection conn = db.connect();
			String tableName = "MODULE";
			DBResults results = db.retrieveTableDesc(conn, tableName);
			log.info(new StringBuffer("table desc = ").append(results).toString());

			results = db.retrievePrimaryKeysInfo(conn, tableName);
			log.info(new StringBuffer("table desc = ").append(results).toString());
			db.disconnect(conn);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
