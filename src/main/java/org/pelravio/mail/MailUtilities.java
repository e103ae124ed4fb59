/*
 * Sends mail over SMTP and reads a POP3 inbox, turning message beans into JavaMail messages and
 * back. The sendMail overloads that take strings build a plain-text message bean and an account
 * bean that holds only the SMTP host, then hand both to the bean-based sendMail. Each POP3 method
 * opens its own connection, opens INBOX read-only, turns the messages it wants into beans, then
 * closes the folder and the store. New mail is found in two calls: getPOP3NewMailMessageKeys
 * returns the UIDs the caller has not seen yet, and getPOP3NewMailMessages loads only the messages
 * whose UIDs are in a given list. Every failure is rethrown as a WrappedException with a key that
 * names the operation.
 */
package org.pelravio.mail;

import com.sun.mail.pop3.POP3Folder;

import java.util.ArrayList;
import java.util.Properties;

import javax.mail.FetchProfile;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.UIDFolder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelravio.beans.GenericListBean;
import org.pelravio.beans.ListBean;
import org.pelravio.exceptions.WrappedException;

public class MailUtilities {
    private static Log log = LogFactory.getLog(MailUtilities.class);
	
	public MailUtilities() {
    }
	
    /**
     * Each shorter overload passes null for the address kinds it does not take, so every overload
     * ends in the eight-argument version.
     */
    public static void sendMail(
        String subject, 
        String messageText, 
        String[] fromAddresses,
        String[] toAddresses,
        String smtpHost) throws WrappedException {
        sendMail(subject, messageText, fromAddresses, toAddresses, null, null, null, smtpHost);
    }
    
    public static void sendMail(
        String subject, 
        String messageText, 
        String[] fromAddresses,
        String[] toAddresses,
        String[] replyToAddresses,
        String smtpHost) throws WrappedException {
        sendMail(subject, messageText, fromAddresses, toAddresses, replyToAddresses, null, null, smtpHost);
    }
    
    public static void sendMail(
        String subject, 
        String messageText, 
        String[] fromAddresses,
        String[] toAddresses,
        String[] replyToAddresses,
        String[] ccAddresses,
        String smtpHost) throws WrappedException {
        sendMail(subject, messageText, fromAddresses, toAddresses, replyToAddresses, ccAddresses, null, smtpHost);
    }
    
    /**
     * setText marks the bean as text/plain, and the account bean gets only an outgoing host, which
     * is all the bean-based sendMail reads from it.
     */
    public static void sendMail(
        String subject, 
        String messageText, 
        String[] fromAddresses,
        String[] toAddresses,
        String[] replyToAddresses,
        String[] ccAddresses,
        String[] bccAddresses,
        String smtpHost) throws WrappedException {
        MailMessageBean messageBean = new MailMessageBean();
        messageBean.setSubject(subject);
        messageBean.setText(messageText);
        messageBean.setFromAddresses(fromAddresses);
        messageBean.setToAddresses(toAddresses);
        messageBean.setReplyAddresses(replyToAddresses);
        messageBean.setCcAddresses(ccAddresses);
        messageBean.setBccAddresses(bccAddresses);
        MailAccountBean accountBean = new MailAccountBean();
        accountBean.setOutgoingHost(smtpHost);
        MailUtilities.sendMail(accountBean, messageBean);
    }

    /**
     * A new Session is made for each send, so the host here never leaks into other sends;
     * Transport.send uses the session that the message was built with.
     */
    public static void sendMail(MailAccountBean accountBean, MailMessageBean messageBean) throws WrappedException {
        try {
            String smtpHost = accountBean.getOutgoingHost();

            // System properties, such as mail.smtp.port, are the defaults; the host is set on this
            // send's own copy
            Properties props = new Properties(System.getProperties());

            // Setup mail server
            props.put("mail.smtp.host", smtpHost);

            // Get session
            Session session = Session.getInstance(props, null);
            
            // Define message
            Message message = messageBean.toMessage(session);
            
            // send message
            Transport.send(message);
        } catch (Exception e) {
            throw (new WrappedException("MailUtilities.UnableToSendEmail", e));
        }
    }

    /**
     * Returns a bean for every message in INBOX on each call, with no filtering by UID; use the
     * key-based pair below to fetch only unseen mail.
     */
    public static ListBean getPOP3Mail(MailAccountBean accountBean) throws WrappedException {
        ListBean messageListBean = new GenericListBean();
        try {
            String pop3Host = accountBean.getIncomingHost();
            String pop3Port = accountBean.getIncomingPort();
            String userName = accountBean.getIncomingLogin();
            String password = accountBean.getIncomingPassword();

            // Create empty properties
            Properties props = new Properties();

            // Get session
            Session session = Session.getDefaultInstance(props, null);

            // Get the store
            Store store = session.getStore("pop3");

            // A null or empty port uses the default (-1), as in getPOP3NewMailMessageKeys.
            store.connect(pop3Host, pop3Port == null || pop3Port.equals("") ? -1 : Integer.parseInt(pop3Port),
                userName, password);

            // Get folder
            Folder folder = store.getFolder("INBOX");
            // READ_ONLY leaves server-side flags untouched, and close(false) below also expunges
            // nothing, so messages stay on the server.
            folder.open(Folder.READ_ONLY);
            // Get message array
            Message message[] = folder.getMessages();

            // Each message is absorbed while the folder is still open, because JavaMail can only
            // read a message's content from an open folder.
            for (int i = 0; i < message.length; i++) {
                // Begin new message bean
                MailMessageBean tmpMailMessageBean = new MailMessageBean();
                tmpMailMessageBean.absorbMessage(message[i]);
                messageListBean.addChild(tmpMailMessageBean);
            }

            folder.close(false);
            store.close();
        } catch (Exception e) {
            throw (new WrappedException("MailUtilities.UnableToGetPOP3Mail", e));
        }
        return (messageListBean);
    }
    
    /**
     * @param accountBean
     * @param existingMessageKeys
     * @return UIDs of inbox messages not contained in existingMessageKeys
     * @throws WrappedException
     */
    public static ArrayList getPOP3NewMailMessageKeys(
        MailAccountBean accountBean, ArrayList existingMessageKeys) throws WrappedException {
        // Stays empty, rather than being null, when the folder has no UIDs or when no message is
        // new.
        ArrayList newMailMessageKeys = new ArrayList();
        try {
            String pop3Host = accountBean.getIncomingHost();
            String pop3Port = accountBean.getIncomingPort();
            String userName = accountBean.getIncomingLogin();
            String password = accountBean.getIncomingPassword();

            // Create empty properties
            Properties props = new Properties();

            // Get session
            Session session = Session.getDefaultInstance(props, null);

            // Get the store
            Store store = session.getStore("pop3");

            // Without a port, the three-argument connect uses the provider's default port. A value
            // such as "110" is parsed, and a value that is not numeric throws
            // NumberFormatException, which is wrapped below.
            if (pop3Port == null || pop3Port.equals("")) {
                store.connect(pop3Host, userName, password);
            } else {
                store.connect(pop3Host, Integer.parseInt(pop3Port), userName, password);                
            }

            // Get folder
            Folder folder = store.getFolder("INBOX");
            folder.open(Folder.READ_ONLY);
            // Get message array
            Message messages[] = folder.getMessages();

            // Only a POP3Folder can report UIDs, so for any other folder type no keys are
            // collected and an empty list is returned.
            if (folder instanceof POP3Folder) {
                // Prefetching the UID item gets the UIDs for all messages in one batch, instead of
                // one server round trip for each getUID call.
                FetchProfile fp = new FetchProfile();
                fp.add(UIDFolder.FetchProfileItem.UID);
                folder.fetch(folder.getMessages(), fp);
                
                POP3Folder pf = (POP3Folder) folder;
                for (int i = 0; i < messages.length; i++) {
                    // For example, with existingMessageKeys ["a","b"] and inbox UIDs a, c, d, the
                    // result is ["c","d"], in inbox order. Messages whose UID is null are skipped.
                    String tmpMailKey = pf.getUID(messages[i]);
                    if (tmpMailKey != null
                        && !existingMessageKeys.contains(tmpMailKey)) {
                        newMailMessageKeys.add(tmpMailKey);
                    }
                }
            }
            folder.close(false);
            store.close();
        } catch (Exception e) {
            throw (new WrappedException("MailUtilities.UnableToRetrieveNewMailKeys", e));
        }
        return (newMailMessageKeys);
    }

    /** 
     * @param accountBean
     * @param newMailMessageKeys List<String> of UIDs to retrieve
     * @return list bean of the matching message beans
     * @throws WrappedException
     */
    public static ListBean getPOP3NewMailMessages(
        MailAccountBean accountBean, ArrayList newMailMessageKeys) throws WrappedException {

        // Beans are added in inbox order, not in the order of newMailMessageKeys, and a key that
        // matches no message is simply ignored.
        ListBean mailMessagesListBean = new GenericListBean();

        try {
            String pop3Host = accountBean.getIncomingHost();
            String pop3Port = accountBean.getIncomingPort();
            String userName = accountBean.getIncomingLogin();
            String password = accountBean.getIncomingPassword();

            // Create empty properties
            Properties props = new Properties();

            // Get session
            Session session = Session.getDefaultInstance(props, null);

            // Get the store
            Store store = session.getStore("pop3");

            // Uses the same port rule as getPOP3NewMailMessageKeys, so both calls of the two-step
            // fetch reach the same server.
            if (pop3Port == null || pop3Port.equals("")) {
                store.connect(pop3Host, userName, password);
            } else {
                store.connect(pop3Host, Integer.parseInt(pop3Port), userName, password);                
            }

            // Get folder
            Folder folder = store.getFolder("INBOX");
            folder.open(Folder.READ_ONLY);
            // Get message array
            Message messages[] = folder.getMessages();

            newMailMessageKeys.size();
            FetchProfile fetchProfile = new FetchProfile();
            // The UIDs are prefetched here so that getUID below can match each message against the
            // requested keys without a server call for each message.
            fetchProfile.add(UIDFolder.FetchProfileItem.UID);
            folder.fetch(folder.getMessages(), fetchProfile);

            POP3Folder pop3Folder = (POP3Folder) folder;
            for (int i = 0; i < messages.length; i++) {
                Message tmpMessage = messages[i];

                String tmpMailKey = pop3Folder.getUID(messages[i]);
                // Only messages whose UID appears in newMailMessageKeys are absorbed, so the
                // message bodies of other mail are not read. With keys ["c"] and inbox UIDs a, c,
                // d, exactly one bean is returned.
                if (tmpMailKey != null
                    && newMailMessageKeys.contains(tmpMailKey)) {
                    MailMessageBean tmpMailMessageBean = new MailMessageBean();
                    tmpMailMessageBean.absorbMessage(tmpMessage);
                    // The UID that selected the message is stored on its bean, so the caller can
                    // add it to the keys it passes to getPOP3NewMailMessageKeys next time.
                    tmpMailMessageBean.setMessageKey(tmpMailKey);
                    mailMessagesListBean.addChild(tmpMailMessageBean);
                }
            }

            // The folder and store are closed only after all beans are built, for the same
            // open-folder reason as in getPOP3Mail.
            folder.close(false);
            store.close();
        } catch (Exception e) {
            throw (new WrappedException("MailUtilities.UnableToRetrieveNewMessages", e));
        }
        return (mailMessagesListBean);
    }

    public static void main (String[] arg) {
	}
}
