/*
 * Holds the settings for one mail account as a plain bean: who the account belongs to, how to
 * reach and log in to the incoming server, how retrieval behaves, and how to reach the outgoing
 * server. Each field has a matching getter and setter that store and return the value unchanged,
 * with no validation, defaults or cross-field checks. Boolean properties use is-prefixed getters,
 * so JavaBeans introspection names them defaultAccount, includeInFetchAll, leaveCopyOnServer and
 * outgoingNeedAuthorization.
 */
package org.pelravio.mail;

import org.pelravio.beans.GenericObjectBean;

/**
 * Adds only field storage to its superclass; it overrides nothing.
 */
public class MailAccountBean extends GenericObjectBean
{
	private String accountName;  // identifier for user
	/**
	 * Stored as free text; the setter does not limit it to those two values.
	 */
	private String accountType;  // POP3 or IMAP 
	/**
	 * Nothing in this class stops more than one account from having this set.
	 */
	private boolean defaultAccount;  // whether this should be the initial account in the collection box   
	
	private String holderName;   // name of the user
	private String organization;  // name of organization  
	private String emailAddress;  // the address the SMTP server says it came from
	private String replyToAddress;  // the address the recipient will see 
	private String signatureFilePath;  // location of signature file 
		
	 
	private String incomingHost;  
	/**
	 * Ports are kept as strings, so neither setter parses them or checks their range; a caller
	 * that needs a number must convert it and handle bad input itself.
	 */
	private String incomingPort;  
	private String incomingLogin;  
	private String incomingPassword;  
		
	private boolean leaveCopyOnServer;  // should the POP3 server leave a copy of the message there?  useless in IMAP
	private boolean includeInFetchAll;  // should this account be included in retrieval of all mail?   
	
	/**
	 * Stays 0 if never set, and the setter accepts zero or negative values as they are.
	 */
	private int kbMessageSizeLimit;  // in KB, the uppercap of number of bytes to download   
	
	private String outgoingHost;  
	private String outgoingPort;
	/**
	 * The outgoing login and password below are kept independently of this flag, so they may hold
	 * values even when it is false.
	 */
	private boolean outgoingNeedAuthorization;
	private String outgoingLogin;
	private String outgoingPassword;
		
	public String getAccountName()
	{
		return accountName;
	}
	
	public String getAccountType()
	{
		return accountType;
	}
	
	public boolean isDefaultAccount()
	{
		return defaultAccount;
	}
	
	

	public String getEmailAddress()
	{
		return emailAddress;
	}

	public String getHolderName()
	{
		return holderName;
	}

	public boolean isIncludeInFetchAll()
	{
		return includeInFetchAll;
	}

	public int getKbMessageSizeLimit()
	{
		return kbMessageSizeLimit;
	}

	public boolean isLeaveCopyOnServer()
	{
		return leaveCopyOnServer;
	}
	
	public String getOrganization()
	{
		return organization;
	}


	public String getOutgoingHost()
	{
		return outgoingHost;
	}
	
	public String getOutgoingLogin()
	{
		return outgoingLogin;
	}

	public boolean isOutgoingNeedAuthorization()
	{
		return outgoingNeedAuthorization;
	}

	public String getOutgoingPassword()
	{
		return outgoingPassword;
	}

	public String getOutgoingPort()
	{
		return outgoingPort;
	}

	public String getIncomingHost()
	{
		return incomingHost;
	}

	public String getIncomingLogin()
	{
		return incomingLogin;
	}

	public String getIncomingPassword()
	{
		return incomingPassword;
	}

	public String getIncomingPort()
	{
		return incomingPort;
	}
	
	public String getReplyToAddress()
	{
		return replyToAddress;
	}

	public String getSignatureFilePath()
	{
		return signatureFilePath;
	}
		
	public void setAccountName(String accountName)
	{
		this.accountName = accountName;
	}
	
	public void setAccountType(String accountType)
	{
		this.accountType = accountType;
	}
	
	public void setDefaultAccount(boolean defaultAccount)
	{
		this.defaultAccount = defaultAccount;
	}
	
	public void setEmailAddress(String emailAddress)
	{
		this.emailAddress = emailAddress;
	}
	
	public void setHolderName(String holderName)
	{
		this.holderName = holderName;
	}

	public void setIncludeInFetchAll(boolean includeInFetchAll)
	{
		this.includeInFetchAll = includeInFetchAll;
	}

	/**
	 * Takes the limit in kilobytes as given; no conversion to bytes happens here.
	 */
	public void setKbMessageSizeLimit(int kbMessageSizeLimit)
	{
		this.kbMessageSizeLimit = kbMessageSizeLimit;
	}

	public void setLeaveCopyOnServer(boolean leaveCopyOnServer)
	{
		this.leaveCopyOnServer = leaveCopyOnServer;
	}

	public void setOrganization(String organization)
	{
		this.organization = organization;
	}
	
	public void setOutgoingHost(String outgoingHost)
	{
		this.outgoingHost = outgoingHost;
	}
	
	public void setOutgoingLogin(String outgoingLogin)
	{
		this.outgoingLogin = outgoingLogin;
	}

	public void setOutgoingNeedAuthorization(boolean outgoingNeedAuthorization)
	{
		this.outgoingNeedAuthorization = outgoingNeedAuthorization;
	}

	public void setOutgoingPassword(String outgoingPassword)
	{
		this.outgoingPassword = outgoingPassword;
	}

	public void setOutgoingPort(String outgoingPort)
	{
		this.outgoingPort = outgoingPort;
	}
	
	public void setIncomingHost(String incomingHost)
	{
		this.incomingHost = incomingHost;
	}

	public void setIncomingLogin(String incomingLogin)
	{
		this.incomingLogin = incomingLogin;
	}

	public void setIncomingPassword(String incomingPassword)
	{
		this.incomingPassword = incomingPassword;
	}

	public void setIncomingPort(String incomingPort)
	{
		this.incomingPort = incomingPort;
	}
	
	public void setReplyToAddress(String replyToAddress)
	{
		this.replyToAddress = replyToAddress;
	}

	public void setSignatureFilePath(String signatureFilePath)
	{
		this.signatureFilePath = signatureFilePath;
	}

	

}
