package org.pelravio.dataaccess;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;

import org.pelravio.exceptions.WrappedException;

/** A set of static utility methods for working with SQL and database queries */
public class SqlUtilities
{

  /*constants for the different types of SQL Queries*/
  public static final int    MAXVARCHARSIZE = 255;
  /**
   * The string constants are matched by their upper-case form, so a statement's first word is
   * recognised in any case.
   */
  public static final String DESC           = "Describe";
  public static final String SELECT         = "Select";
  public static final String INSERT         = "Insert";
  public static final String UPDATE         = "Update";
  public static final String DELETE         = "Delete";
  public static final String COMMIT         = "Commit";
  public static final String ROLLBACK       = "Rollback";
  public static final String CREATE         = "Create";
  public static final String ALTER          = "Alter";
  public static final String DROP           = "Drop";
  /**
   * Integer codes returned by getSqlType; UNKNOWN_SQL is returned for any first word not in the
   * map.
   */
  public static final int UNKNOWN_SQL      = -1;
  public static final int DESC_SQL         = 0;
  public static final int SELECT_SQL       = 1;
  public static final int INSERT_SQL       = 2;
  public static final int UPDATE_SQL       = 3;
  public static final int DELETE_SQL       = 4;
  public static final int COMMIT_SQL       = 5;
  public static final int ROLLBACK_SQL     = 6;
  public static final int CREATE_SQL       = 7;
  public static final int ALTER_SQL        = 8;
  public static final int DROP_SQL         = 9;


  /** delimiters which separate several queries; in particular, the semicolon is a popular separator*/
  public static final String QUERYSEPARATOR = ";";

  /** the static SQL to Integer mapping*/
  private static HashMap sqlCommandToSqlType = new HashMap();
  static {
    // Keys are stored upper-cased because getSqlCommand upper-cases the statement before lookup.
    sqlCommandToSqlType.put(DESC.toUpperCase(),     new Integer(DESC_SQL));
    sqlCommandToSqlType.put(SELECT.toUpperCase(),   new Integer(SELECT_SQL));
    sqlCommandToSqlType.put(INSERT.toUpperCase(),   new Integer(INSERT_SQL));
    sqlCommandToSqlType.put(UPDATE.toUpperCase(),   new Integer(UPDATE_SQL));
    sqlCommandToSqlType.put(DELETE.toUpperCase(),   new Integer(DELETE_SQL));
    sqlCommandToSqlType.put(COMMIT.toUpperCase(),   new Integer(COMMIT_SQL));
    sqlCommandToSqlType.put(ROLLBACK.toUpperCase(), new Integer(ROLLBACK_SQL));
    sqlCommandToSqlType.put(CREATE.toUpperCase(),   new Integer(CREATE_SQL));
    sqlCommandToSqlType.put(ALTER.toUpperCase(),    new Integer(ALTER_SQL));
    sqlCommandToSqlType.put(DROP.toUpperCase(),     new Integer(DROP_SQL));
  }

  /**
   * Gets the type of a SQL statement (i.e., Select, Insert)
   *
   * @param sqlStr the SQL statement in String form
   *
   * @return the command
   */
  public static String getSqlCommand(String sqlStr)
  {
    // Throws NullPointerException when sqlStr is null; leading spaces give an empty command, which
    // maps to UNKNOWN_SQL.
    String sqlCommand = null;
    //This might just be a space-separated SQL statement...
    //i.e., Select * from bingo;
    String sqlUpper  = sqlStr.toUpperCase();
    // Only a space ends the first word; a tab or newline right after the keyword leaves it joined
    // to the next token.
    int firstSpaceIndex = sqlUpper.indexOf(" ");
    if (firstSpaceIndex != -1)
      sqlCommand = sqlUpper.substring(0, firstSpaceIndex);
    else
      sqlCommand = sqlUpper;
    //we may still have a query separator (i.e., the distinguishing feature
    //of the multiple statements on the last line may be ';')
    //i.e., Select * from Blah;Select * from Bingo
    int semicolonIndex = sqlCommand.indexOf(QUERYSEPARATOR);
    // Example: "select;select * from b" gives "SELECT" once the part from the semicolon on is cut.
    if (semicolonIndex != -1)
      sqlCommand = sqlCommand.substring(0,semicolonIndex);
    return sqlCommand;
  }

  /**
   * Determines the Integer which represents a certain type of SQL command
   *
   * @param sqlStr String form of the SQL command
   *
   * @return command
   */
  public static int getSqlType(String sqlStr)
  {
    int sqlType = UNKNOWN_SQL;
    //We need to distinguish only by the first word!
    String sqlCommand = getSqlCommand(sqlStr);
    // Lookup is exact, so "SELECTX" or an empty command gives UNKNOWN_SQL.
    if (sqlCommandToSqlType.containsKey(sqlCommand))
      sqlType = ((Integer) sqlCommandToSqlType.get(sqlCommand)).intValue();
    return sqlType;
  }


  /**
   * Builds a PreparedStatement from a query string and a list of data objects
   *
   * @param dbConnection connection to the database
   * @param sqlStr a SQL statement like "Select * from bingo where bango = ?"
   * @param params a list of parameters
   *
   * @return the PreparedStatement
   *
   * @throws WrappedException if any of the data is bad
   */
  public static PreparedStatement buildPreparedStatement(Connection dbConnection, String sqlStr, ArrayList params) throws WrappedException
  {
    PreparedStatement ps = null;
    try {
      // JDBC parameter indexes start at 1, hence i+1 below; params must not be null.
      ps = dbConnection.prepareStatement(sqlStr);
      for (int i = 0; i < params.size(); i++) {
        //sloppy but at least it works for nulls
        Object tmpParam = params.get(i);
        if (tmpParam == null) {
          // A null element is bound as a null string whatever the column type.
          ps.setString(i+1, null);
          continue;
        }
        //patch for weirdness associated with long strings using ps.setString()
        String name = tmpParam.getClass().getName();
        if (name.equals(Class.forName("java.lang.String").getName())) {
          String paramValue = new String((String) tmpParam);
          // Strings longer than MAXVARCHARSIZE (e.g. 256 chars) go through a character stream
          // instead of setString.
          if (paramValue.length() > MAXVARCHARSIZE) {
            ps.setCharacterStream(i+1, new StringReader(paramValue), paramValue.length());
          }
          else
            ps.setString(i+1, paramValue);
        }
        else {
          ps.setObject(i+1, tmpParam);
        }
      }
    }
    catch (Exception e) {
      // Any failure, including a bad index or type, is rethrown wrapped; a statement already
      // prepared is not closed here.
      throw new WrappedException("SqlUtilities.ProblemBuildingPS", e);
    }
    return ps;
  }


} // end SqlUtilities
