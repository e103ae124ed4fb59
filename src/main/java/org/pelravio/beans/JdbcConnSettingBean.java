package org.pelravio.beans;

import java.io.Serializable;

/**
 * Class used to store JDBC connection settings.
 * 
 */
public class JdbcConnSettingBean extends org.pelravio.beans.GenericObjectBean implements
		Serializable
{
	protected String dbUser;

	protected String dbPassword;

	protected String dbURL;

	protected String dbDriver;

	public JdbcConnSettingBean()
	{
		super();
	}

	/**
	 * @param dbUser
	 * @param dbPassword
	 * @param dbURL
	 * @param dbDriver
	 */
	public JdbcConnSettingBean(String dbUser, String dbPassword, String dbURL, String dbDriver)
	{
		super();
		this.dbUser = dbUser;
		this.dbPassword = dbPassword;
		this.dbURL = dbURL;
		this.dbDriver = dbDriver;
	}

	/**
	 * @return Returns the dbDriver.
	 */
	public String getDbDriver()
	{
		return dbDriver;
	}

	/**
	 * @return Returns the dbPassword.
	 */
	public String getDbPassword()
	{
		return dbPassword;
	}

	/**
	 * @return Returns the dbURL.
	 */
	public String getDbURL()
	{
		return dbURL;
	}

	/**
	 * @return Returns the dbUser.
	 */
	public String getDbUser()
	{
		return dbUser;
	}

	/**
	 * @param dbDriver
	 *            The dbDriver to set.
	 */
	public void setDbDriver(String dbDriver)
	{
		this.dbDriver = dbDriver;
	}

	/**
	 * @param dbPassword
	 *            The dbPassword to set.
	 */
	public void setDbPassword(String dbPassword)
	{
		this.dbPassword = dbPassword;
	}

	/**
	 * @param dbURL
	 *            The dbURL to set.
	 */
	public void setDbURL(String dbURL)
	{
		this.dbURL = dbURL;
	}

	/**
	 * @param dbUser
	 *            The dbUser to set.
	 */
	public void setDbUser(String dbUser)
	{
		this.dbUser = dbUser;
	}

	/**
	 * Hash by: dbUser, dbURL, dbDriver
	 */
	public int hashCode()
	{
		// dbPassword is left out so beans differing only in password hash alike, matching equals;
		// any null among the three fields throws NullPointerException.
		return ((dbUser.hashCode()) + (dbURL.hashCode()) + (dbDriver.hashCode()));
	}

	/**
	 * Compare by: dbUser, dbURL, dbDriver
	 */
	public boolean equals(Object obj)
	{
		if (obj instanceof JdbcConnSettingBean)
		{
			JdbcConnSettingBean jdbcConnSettingBean = (JdbcConnSettingBean) obj;
			// Equality uses user, URL and driver only, consistent with hashCode; a null field on
			// this bean throws NullPointerException, while a null on the other bean just gives
			// false.
			if (getDbUser().equals(jdbcConnSettingBean.getDbUser())
					&& getDbURL().equals(jdbcConnSettingBean.getDbURL())
					&& getDbDriver().equals(jdbcConnSettingBean.getDbDriver()))
				return true;
			else
				return false;
		}
		else
			return false;
	}

	/**
	 * Builds a connection string valid for JDBC implementations of getConnection
	 */
	public String getConnectionStr()
	{
		StringBuffer connectionStr = new StringBuffer();
		connectionStr.append(dbURL).append("?user=").append(dbUser).append("&password=").append(
				dbPassword);
		return connectionStr.toString();
	}

	/**
	 * String representation of connectionBean, with the password masked
	 * 
	 */
	public String toString()
	{
		StringBuffer strRepresent = new StringBuffer();
		strRepresent.append(dbUser).append(", *, ").append(dbURL).append(", ").append(dbDriver);
		return strRepresent.toString();
	}

}
