package org.pelravio.beans;

import java.io.Serializable;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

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
		// a null field hashes as 0.
		return ((Objects.hashCode(dbUser)) + (Objects.hashCode(dbURL)) + (Objects.hashCode(dbDriver)));
	}

	/**
	 * Compare by: dbUser, dbURL, dbDriver
	 */
	public boolean equals(Object obj)
	{
		if (obj instanceof JdbcConnSettingBean)
		{
			JdbcConnSettingBean jdbcConnSettingBean = (JdbcConnSettingBean) obj;
			// Equality uses user, URL and driver only, consistent with hashCode; two null fields
			// are equal.
			if (Objects.equals(getDbUser(), jdbcConnSettingBean.getDbUser())
					&& Objects.equals(getDbURL(), jdbcConnSettingBean.getDbURL())
					&& Objects.equals(getDbDriver(), jdbcConnSettingBean.getDbDriver()))
				return true;
			else
				return false;
		}
		else
			return false;
	}

	/**
	 * Builds a connection string valid for JDBC implementations of getConnection; the user and
	 * password are URL-encoded, and follow any parameters the URL already has
	 */
	public String getConnectionStr()
	{
		StringBuffer connectionStr = new StringBuffer();
		connectionStr.append(dbURL).append(dbURL.indexOf('?') == -1 ? "?" : "&").append("user=")
				.append(URLEncoder.encode(String.valueOf(dbUser), StandardCharsets.UTF_8)).append("&password=").append(
				URLEncoder.encode(String.valueOf(dbPassword), StandardCharsets.UTF_8));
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
