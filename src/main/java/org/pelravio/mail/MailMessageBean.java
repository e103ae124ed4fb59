/*
 * Represents one mail message as a bean of plain fields and converts between it and JavaMail
 * messages. absorbMessage reads a Message into the fields: the first date header, a size in whole
 * kilobytes, addresses as strings, subject and mapped flags, then the inherited part content,
 * after which it derives the attachment and priority markers. toMessage goes the other way,
 * building a MimeMessage from the addresses, subject and inherited content. getReceivedDateTime
 * parses the stored date string on demand, and init gives the flag lists their empty starting
 * state.
 */
package org.pelravio.mail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.pelravio.datastructures.numeric.DateTime;
import org.pelravio.exceptions.WrappedException;
import org.pelravio.util.CollectionUtilities;
import org.pelravio.util.StringUtilities;

public class MailMessageBean extends MailPartBean
{
	/**
	 * getReceivedDateTime tries these patterns in this order and keeps the first that parses, so
	 * order decides which pattern wins when more than one could match.
	 */
	public static final String[] ACCEPTABLE_DATE_FORMATS = new String[] {"EEE, dd MMM yyyy HH:mm:ss Z", "dd MMM yyyy HH:mm:ss Z", "MMM, dd yyyy hh:mm:ss a"};
	public static final String DISPLAYFORMAT =   "MM/dd/yy hh:mma (z)";
	 
	/**
	 * Internal names that mapFlag gives the javax.mail system flags; systemFlags holds these
	 * strings.
	 */
	public static final String ANSWERED = "ANSWERED";
	public static final String DELETED = "DELETED";
	public static final String DRAFT = "DRAFT"; 
	public static final String FLAGGED = "FLAGGED";  
	public static final String RECENT = "RECENT";
	public static final String SEEN = "SEEN";
	public static final String USER = "USER";
	
	public static final String PRIORITYHEADER = "X-Priority";  
	public static final String ORGIPHEADER = "X-Originating-IP";  
	public static final String MSGIDHEADER = "Message-Id";
	public static final String MSGIDHEADERALT = "Message-ID";
	
	 
	 
	
	/**
	 * Values for read; absorbMessage always sets UNREAD, even when the imported flags include
	 * SEEN.
	 */
	public static final int NEW = 0;
	public static final int UNREAD = 1;
	public static final int READ = 2;	
	
	public static final int NOATTACHMENTS = 0;
	public static final int SOMEATTACHMENTS = 1;
	
	/**
	 * Values for actionFlag; absorbMessage resets it to NOACTION.
	 */
	public static final int NOACTION = 0;
	public static final int FLAGGEDACTION = 1;
	public static final int EXPUNGEACTION = 2;
	
	/**
	 * Scale for priority, matching the digit an X-Priority header carries; determinePriority falls
	 * back to NORMALPRIORITY.
	 */
	public static final int HIGHESTPRIORITY = 1;
	public static final int HIGHPRIORITY = 2;
	public static final int NORMALPRIORITY = 3; 
	public static final int LOWPRIORITY = 4;
	public static final int LOWESTPRIORITY = 5;
	
	
	private String messageKey; 
	private int read;
	private int attachment;
	private int actionFlag;
	private int priority;
	private String subject;
	private String receivedDate;
	private int messageKBSize;
	private String fromAddresses[];
	private String replyAddresses[];
	private String toAddresses[];
	private String ccAddresses[];
	private String bccAddresses[];
	private List systemFlags;
	private List userFlags;
	
	/**
	 * One bad address stops the whole conversion and wraps the AddressException. The array must
	 * not be null; toMessage checks to, reply, cc and bcc for null but not from.
	 */
	public static Address[] convertStringsToInternetAddresses(String[] stringAddresses) throws WrappedException
	{
		Address[] addresses = new Address[stringAddresses.length];
		for(int i=0;i<stringAddresses.length;i++)
		{
			try
			{
				// The InternetAddress constructor parses the string as an address and throws
				// AddressException on a syntax error.
				addresses[i] = new InternetAddress(stringAddresses[i]);
			}
			catch(AddressException e)
			{
				throw new WrappedException("MailMessageBean.InvalidEmailAddress", e);
			}
		}
		return addresses;
	}
	
	/**
	 * Null in gives null out, and toMessage skips null arrays for to, reply, cc and bcc, so an
	 * absent header stays unset; each present address is rendered with Address.toString.
	 */
	public static String[] convertInternetAddressesToStrings(Address[] addresses) throws WrappedException
	{
		if(addresses==null) // header not present, e.g. no Cc or Bcc recipients
		{
			return null;
		}
		String[] stringAddresses = new String[addresses.length];
		for(int i=0;i<addresses.length;i++)
		{
			stringAddresses[i] = addresses[i].toString();
		}
		return stringAddresses;
	}
	
	
	public String getMessageKey()
	{
		return messageKey;
	}
	

	public int getActionFlag()
	{
		return actionFlag;
	}

	public int getPriority()
	{
		return priority;
	}
				
	public int getAttachment()
	{
		return attachment;
	}

	public int getRead()
	{
		return read;
	}

	public String[] getBccAddresses()
	{
		return bccAddresses;
	}

	public String[] getCcAddresses()
	{
		return ccAddresses;
	}

	public String[] getFromAddresses()
	{
		return fromAddresses;
	}
	
	
	public String getReceivedDate()
	{
		return receivedDate;
	}

	public int getMessageKBSize()
	{
		return messageKBSize;
	}
	
	public String[] getReplyAddresses()
	{
		return replyAddresses;
	}
	
	public String getSubject()
	{
		return subject;
	}

	public String[] getToAddresses()
	{
		return toAddresses;
	}
		
	public List getSystemFlags()
	{
		return systemFlags;
	}

	public List getUserFlags()
	{
		return userFlags;
	}
	
	
	/**
	 * Tries each pattern in turn and stops at the first that parses, discarding each failure. If
	 * none matches, including when the stored string is empty because the message had no date
	 * header, it throws with the raw string attached.
	 */
	public DateTime getReceivedDateTime() throws WrappedException
	{
		DateTime receivedDateTime = null;
		for(int i=0;i<ACCEPTABLE_DATE_FORMATS.length;i++)
		{
			try
			{
				receivedDateTime = new DateTime(receivedDate, ACCEPTABLE_DATE_FORMATS[i]);
				break;
			}
			catch(WrappedException e)
			{
				continue;
			}
		}
		if (receivedDateTime==null)
		{
			 // The per-pattern failures are not kept, so a fresh exception serves as the cause,
			 // with a stack trace taken here.
			 Exception e = new Exception();
			 e.fillInStackTrace();
			 throw new WrappedException("MailMessageBean.UnrecognizedDateFormat", e, receivedDate);
		}
		else
		{
			receivedDateTime.setDisplayFormat(DISPLAYFORMAT);
		}		
		return receivedDateTime;			
	}
	
	
	/**
	 * Searches depth-first: a part with a file name counts as an attachment, while a part without
	 * one is treated as a container whose children are checked until one reports SOMEATTACHMENTS.
	 * A multipart holding a text body and a named file returns SOMEATTACHMENTS at the second
	 * child; a lone text part with no file name and no children returns NOATTACHMENTS.
	 */
	public static int determineAttachments(MailPartBean mailPartBean)
	{
		int attachmentType = NOATTACHMENTS;
		String fileName = mailPartBean.getFileName();
		if(StringUtilities.isEmpty(fileName)) // it's probably a container holding more than 1 MIME type
		{
			ArrayList childPartBeans = mailPartBean.getChildPartBeans();
			for(int j=0;j<childPartBeans.size();j++)
			{
				MailPartBean tmpMailPartBean = (MailPartBean)childPartBeans.get(j);			
				if(determineAttachments(tmpMailPartBean)==SOMEATTACHMENTS)
				{
					attachmentType = SOMEATTACHMENTS;
					break;
				}
			}
		}
		else // it's got a filename, probably an attachment
		{
			attachmentType = SOMEATTACHMENTS;	
		}
		return attachmentType;
	}
	
	 
	
	/**
	 * Keeps NORMALPRIORITY when the header is missing. Traces: 2 gives 2; 1 (high) gives 1 from
	 * its first character; a value with a leading space keeps 3; 12 parses whole as 12, since
	 * nothing clamps it to the 1 to 5 scale.
	 */
	public static int determinePriority(MailMessageBean mailMessageBean)
	{
		int priority = NORMALPRIORITY;
		String priorityValue = mailMessageBean.getHeaderValue(PRIORITYHEADER); 
		if(priorityValue!=null)
		{	try
			{
				priority = Integer.parseInt(priorityValue);
			}	
			catch(NumberFormatException e) // handling for when value looks like "1 (high)"
			{
				// An empty value or one not starting with a digit keeps NORMALPRIORITY.
				if(priorityValue.length()>0 && Character.isDigit(priorityValue.charAt(0)))
					priority = Integer.parseInt(String.valueOf(priorityValue.charAt(0)));
			}	
		}
		return priority;
	}
	
	public void setMessageKey(String messageKey)
	{
		this.messageKey = messageKey;
	}

	public void setActionFlag(int actionFlag)
	{
		this.actionFlag = actionFlag;
	}

	public void setPriority(int priority)
	{
		this.priority = priority;
	}

	public void setAttachment(int attachment)
	{
		this.attachment = attachment;
	}
	
	public void setRead(int read)
	{
		this.read = read;
	}
	
	public void setBccAddresses(String[] bccAddresses)
	{
		this.bccAddresses =  bccAddresses;
	}

	public void setCcAddresses(String[] ccAddresses)
	{
		this.ccAddresses = ccAddresses;
	}
	
	public void setFromAddresses(String[] fromAddresses)
	{
		this.fromAddresses = fromAddresses;
	}

	public void setReceivedDate(String receivedDate)
	{
		this.receivedDate = receivedDate;
	}

	public void setMessageKBSize(int messageKBSize)
	{
		this.messageKBSize = messageKBSize;
	}
	
	public void setReplyAddresses(String[] replyAddresses)
	{
		this.replyAddresses = replyAddresses;
	}

	public void setSubject(String subject)
	{
		this.subject = subject;
	}
		
	public void setToAddresses(String[] toAddresses)
	{
		this.toAddresses = toAddresses;
	}
	
	public void setSystemFlags(List systemFlags)
	{
		this.systemFlags = systemFlags;
	}
	
	public void setUserFlags(List userFlags)
	{
		this.userFlags = userFlags;
	}
	  
	/**
	 * Runs the superclass init, then gives both flag lists fresh empty lists so they are non-null
	 * before any import.
	 */
	public void init()
	{
		super.init();
		this.systemFlags = new ArrayList();
		this.userFlags = new ArrayList();
	}
	
	/**
	 * Compares by identity, which works because the system flags of Flags.Flag are shared
	 * constants. A flag matching none of the seven yields the empty string, which importFlags adds
	 * to the list as it is.
	 */
	public String mapFlag(Flags.Flag flag)
	{
		String internalFlag = "";		
		if(flag==javax.mail.Flags.Flag.ANSWERED)
		{
			internalFlag = ANSWERED;
		}
		else if(flag==javax.mail.Flags.Flag.DELETED)
		{
			internalFlag = DELETED;
		}
		else if(flag==javax.mail.Flags.Flag.DRAFT)
		{
			internalFlag = DRAFT;
		}
		else if(flag==javax.mail.Flags.Flag.FLAGGED)
		{
			internalFlag = FLAGGED;
		}
		else if(flag==javax.mail.Flags.Flag.RECENT)
		{
			internalFlag = RECENT;
		}
		else if(flag==javax.mail.Flags.Flag.SEEN)
		{
			internalFlag = SEEN;
		}
		else if(flag==javax.mail.Flags.Flag.USER)
		{
			internalFlag = USER;
		}
		return internalFlag;
	}
	
	/**
	 * Builds new lists instead of appending, so each call replaces the flags held before; system
	 * flags go through mapFlag, while user flags go through CollectionUtilities.toList without
	 * mapping.
	 */
	public void importFlags(Flags flags)
	{
		ArrayList internalFlags = new ArrayList();
		Flags.Flag[] systemFlagArray = flags.getSystemFlags();
		for(int i=0;i<systemFlagArray.length;i++)
		{
			internalFlags.add(mapFlag(systemFlagArray[i]));
		}
		this.setSystemFlags(internalFlags);
		this.setUserFlags(CollectionUtilities.toList(flags.getUserFlags()));
	}
	 
	/**
	 * Arrays.toString prints null for an absent address array, so a missing header shows as
	 * [null]; the inherited part description comes last.
	 */
	public String toString()
	{
		StringBuffer messageBeanStr = new StringBuffer("MailMessageBean:\n");
		String sysFlagStr = CollectionUtilities.buildDeliminatedStrFromCollection(systemFlags,",");
		String userFlagStr = CollectionUtilities.buildDeliminatedStrFromCollection(userFlags,",");
		messageBeanStr
		.append("\tSubject = [")
		.append(this.subject).append("]\n")
		.append("\tReceivedDate = [").append(this.receivedDate).append("]\n")
		.append("\tFromAddresses = [").append(Arrays.toString(this.fromAddresses)).append("]\n")
		.append("\tReplyAddresses = [").append(Arrays.toString(this.replyAddresses)).append("]\n")
		.append("\tToAddresses = [").append(Arrays.toString(this.toAddresses)).append("]\n")
		.append("\tCcAddresses = [").append(Arrays.toString(this.ccAddresses)).append("]\n")
		.append("\tBccAddresses = [").append(Arrays.toString(this.bccAddresses)).append("]\n")
		.append("\tSystem Flags = [").append(sysFlagStr).append("]\n")
		.append("\tUserFlags = [").append(userFlagStr).append("]\n")
		.append(this.buildPartDescStr());
		return messageBeanStr.toString();
	}
	
	 
	/**
	 * determineAttachments and determinePriority run after absorbPart so they see the part data it
	 * stores. Any failure is rewrapped as one WrappedException, and fields set before the failure
	 * stay set.
	 */
	public void absorbMessage(Message message) throws WrappedException
	{
		try
		{
			String receivedDate;
			String[] dateHeaders = message.getHeader("date");
			if(dateHeaders!=null)
			{
				// Only the first date header is used; with none the date becomes empty, which
				// getReceivedDateTime later rejects.
				receivedDate = dateHeaders[0]; 
			}		
			else
			{
				receivedDate = "";
			}		
			 
			// Rounds bytes to kilobytes: 1536 bytes is 1.5 and rounds to 2, while 400 bytes and a
			// getSize of -1 for an unknown size both round to 0, which the max lifts to 1.
			int messageKBSize = Math.round(message.getSize() * 1f / 1024f);
			messageKBSize = Math.max(1, messageKBSize);
			 
			this.setFromAddresses(convertInternetAddressesToStrings(message.getFrom()));
			this.setReplyAddresses(convertInternetAddressesToStrings(message.getReplyTo()));
			this.setToAddresses(convertInternetAddressesToStrings(message.getRecipients(Message.RecipientType.TO)));
			this.setCcAddresses(convertInternetAddressesToStrings(message.getRecipients(Message.RecipientType.CC)));
			this.setBccAddresses(convertInternetAddressesToStrings(message.getRecipients(Message.RecipientType.BCC)));
			this.setSubject(message.getSubject());
			this.importFlags(message.getFlags());
			this.setReceivedDate(receivedDate);
			this.setMessageKBSize(messageKBSize);
			this.absorbPart(message);
			int attachmentType = determineAttachments(this);
			int priority = determinePriority(this);
			this.setAttachment(attachmentType);
			this.setPriority(priority);
			this.setRead(UNREAD);
			this.setActionFlag(NOACTION);
		}
		catch(Exception e)
		{
			throw new WrappedException("MailUtilities.UnableAbsorbMessage", e);
		}
	}
	
	/**
	 * Only fromAddresses is required: it goes to addFrom without a null check, while the other
	 * address arrays are set only when non-null. The body follows the inherited mimeType: plain
	 * text via setText, HTML with a UTF-8 charset, anything else through toPart, whose content is
	 * cast to Multipart. Any failure, such as a bad address or non-Multipart content, is rewrapped
	 * as one WrappedException.
	 */
	public Message toMessage(Session session) throws WrappedException 
	{
		MimeMessage message  =  null;
		try 
		{
			 message = new MimeMessage(session);
			 message.addFrom(MailMessageBean.convertStringsToInternetAddresses(this.fromAddresses));
			 if(this.toAddresses!=null)
			 {
				 message.setRecipients(MimeMessage.RecipientType.TO,MailMessageBean.convertStringsToInternetAddresses(this.toAddresses));
			 }
			 if(this.replyAddresses!=null)
			 {	
				 message.setReplyTo(MailMessageBean.convertStringsToInternetAddresses(this.replyAddresses));
			 }
			 if(this.ccAddresses!=null)
			 {
				 message.setRecipients(MimeMessage.RecipientType.CC,MailMessageBean.convertStringsToInternetAddresses(this.ccAddresses));
			 }	
			 if(this.bccAddresses!=null)
			 {
				 message.setRecipients(MimeMessage.RecipientType.BCC,MailMessageBean.convertStringsToInternetAddresses(this.bccAddresses));
			 }	 
			 message.setSubject(this.subject);
			 if(mimeType.equals(TEXTPLAIN))
			 {	 
				 message.setText(content); 
			 }	  
			 else if(mimeType.equals(TEXTHTML))
			 {	 
				 message.setContent(content, TEXTHTML + "; charset=UTF-8");
			 }
			 else   
			 {
				 message.setContent(((Multipart)(this.toPart(session).getContent())));
			 }
		}	
		catch(Exception e)
		{
			throw new WrappedException("MailUtilities.UnableToBuildMessage", e);		
		}
		return message;		
	}
	
}
