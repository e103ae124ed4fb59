package org.pelravio.exceptions;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;

import org.pelravio.util.ResourceUtilities;
import org.pelravio.util.StringUtilities;

/**
 * This class is used as a very simple Wrapper of an existing Exception.
 * <p>
 * When creating a new Wrapper, it will be based on a Key, which will be used to
 * call the ResourceUtilities.getResourceString() and retrieve an associated
 * message.
 */

public class WrappedException extends Exception implements Serializable {
	private static final String DEFAULTERRORMESSAGERESOURCE="errorMessages";
	/**
	 * Default resource name, kept whenever a constructor passes a null resource name.
	 */
	private String errorMessageResourceName = DEFAULTERRORMESSAGERESOURCE;
	private String errorKey;
	private ArrayList arguments;

	/**
	 * Constructor for WrappedException.
	 * 
	 * @param String
	 *            errorKey
	 */
	public WrappedException(String errorKey) {
		init(null, errorKey, null, new ArrayList());
	}

	/**
	 * Constructor for WrappedException.
	 * 
	 * @param String
	 *            errorKey
	 * @param Throwable
	 *            throwable
	 */
	public WrappedException(String errorKey, Throwable throwable) {
		init(null, errorKey, throwable, new ArrayList());
	}

	public WrappedException(String errorMessageResourceName, String errorKey,
			Throwable throwable) {
		init(errorMessageResourceName, errorKey, throwable, new ArrayList());
	}

	public WrappedException(String errorKey, Throwable throwable, String singleArgument) {
		ArrayList arguments = new ArrayList();
		// The single argument becomes the only entry of the argument list used when the message is
		// built.
		arguments.add(singleArgument);
		init(null, errorKey, throwable, arguments);
	}

	public WrappedException(String errorMessageResourceName, String errorKey,
			Throwable throwable, String singleArgument) {
		ArrayList arguments = new ArrayList();
		arguments.add(singleArgument);
		init(errorMessageResourceName, errorKey, throwable, arguments);
	}

	/**
	 * Constructor for WrappedException.
	 * 
	 * @param String
	 *            errorKey
	 * @param Throwable
	 *            throwable
	 * @param ArrayList
	 *            arguments
	 */
	public WrappedException(String errorKey, Throwable throwable,
			ArrayList arguments) {
		init(null, errorKey, throwable, arguments);
	}

	/**
	 * Constructor for WrappedException.
	 * 
	 * @param String
	 *            errorMessageResourceName
	 * @param String
	 *            errorKey
	 * @param Throwable
	 *            throwable
	 * @param ArrayList
	 *            arguments
	 */
	public WrappedException(String errorMessageResourceName, String errorKey,
			Throwable throwable, ArrayList arguments) {
		init(errorMessageResourceName, errorKey, throwable, arguments);
	}

	/**
	 * Returns the errorMessageResourceName.
	 * 
	 * @return String
	 */
	public String getErrorMessageResourceName() {
		return errorMessageResourceName;
	}

	/**
	 * Returns the arguments.
	 * 
	 * @return ArrayList
	 */
	public ArrayList getArguments() {
		return arguments;
	}

	/**
	 * Returns the errorKey.
	 * 
	 * @return String
	 */
	public String getErrorKey() {
		return errorKey;
	}

	/**
	 * Sets the errorMessageResourceName.
	 * 
	 * @param errorMessageResourceName
	 *            The errorMessageResourceName to set
	 */
	public void setErrorMessageResourceName(String errorMessageResourceName) {
		this.errorMessageResourceName = errorMessageResourceName;
	}

	/**
	 * Sets the arguments.
	 * 
	 * @param arguments
	 *            The arguments to set
	 */
	public void setArguments(ArrayList arguments) {
		this.arguments = arguments;
	}

	/**
	 * Sets the errorKey.
	 * 
	 * @param errorKey
	 *            The errorKey to set
	 */
	public void setErrorKey(String errorKey) {
		this.errorKey = errorKey;
	}

	private void init(String errorMessageResourceName, String errorKey,
			Throwable throwable, ArrayList arguments) {
		// A null resource name keeps the default instead of replacing it.
		if(errorMessageResourceName != null) {
			this.errorMessageResourceName = errorMessageResourceName;
		}
		this.errorKey = errorKey;
		this.arguments = arguments;
		// initCause can run only once per throwable, so calling it again on this exception throws
		// IllegalStateException.
		initCause(throwable);
	}

	/**
	 * The message is resolved from the resource at each call, with the arguments substituted, and
	 * is followed by the cause's stack trace. Without a cause, the message ends in a lone newline.
	 */
	public String toString() {
		String input = ResourceUtilities.getResourceString(
		    this.errorMessageResourceName, this.errorKey);
		final String message = StringUtilities.replaceArguments(input, arguments);
		final StringWriter stringWriter = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(stringWriter);
		if (getCause() != null) {
			getCause().printStackTrace(printWriter);
		}
		final String stackTrace = stringWriter.toString();
		StringBuffer displayedMessage = new StringBuffer();
		displayedMessage.append(message).append("\n").append(stackTrace);
		return displayedMessage.toString();
	}

}
