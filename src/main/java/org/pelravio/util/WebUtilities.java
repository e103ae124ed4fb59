package org.pelravio.util;

import com.meterware.httpunit.GetMethodWebRequest;
import com.meterware.httpunit.WebConversation;
import com.meterware.httpunit.WebRequest;
import com.meterware.httpunit.WebResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.pelravio.exceptions.WrappedException;

public class WebUtilities {

	//Constants  
	public static final String HTTPHEADER = "http://";
	public static final String DOMAINSEP = ".";
	public static final String PORTSEP = ":";
	public static final String DIRSEP = "/";
	
	private static final String APOSTROPHE = "'";
	private static final String DOUBLEQUOTE = "\"";
	//simple pattern that confirms a href string
	private static final String HREFPATTERNSTR = "(href='([^'])*')|(href=\"([^\"])*\")|(HREF='([^'])*')|(HREF=\"([^\"])*\")";
	private static final String FRAMEPATTERNSTR = "(frame src='([^'])*')|(frame src=\"([^\"])*\")|(FRAME SRC='([^'])*')|(FRAME SRC=\"([^\"])*\")";
	private static final String COMBINEDSTR = "(href='([^'])*')|(href=\"([^\"])*\")|(HREF='([^'])*')|(HREF=\"([^\"])*\")|(frame src='([^'])*')|(frame src=\"([^\"])*\")|(FRAME SRC='([^'])*')|(FRAME SRC=\"([^\"])*\")";
	//processing base field
	private static final String BASESEARCHPATTERN = "<(B|b)(A|a)(S|s)(E|e) (H|h)(R|r)(E|e)(F|f)=(\"|')([^\"])*(\"|')";				

	
	public static final String normalizeRelativeURL(String url) {
		String normalizedURL = url;
		
		int relativeIndex = url.indexOf("..");
		
		//if a relative dir found
		if(relativeIndex != -1) {
			//only one relative dir expected
			int firstSep = url.lastIndexOf(DIRSEP, relativeIndex);
			
			//find where to chop off from
			int secondSep = url.lastIndexOf(DIRSEP, firstSep - 1);
			normalizedURL = url.substring(0, secondSep) + url.substring(relativeIndex + "..".length());
		}
		
		return normalizedURL;
	}
	

	
	public static boolean inDomain(String url, String domain) {
		int subDomainStart = url.indexOf(HTTPHEADER) + HTTPHEADER.length();
		int domainStart = url.indexOf(DOMAINSEP, subDomainStart) + DOMAINSEP.length();
		int domainSuffixEnd = url.length();
		
		//grab when the end of the url would be, if no directory or port found specified
		//if port found, then that is the end, otherwise must be the directory, if
		//directory can't be found then it is the end of the string; a host holds neither, so
		//they are searched for from its start
		int portSepIndex = url.indexOf(PORTSEP, subDomainStart);
		int directorySepIndex = url.indexOf(DIRSEP, subDomainStart);
		if(portSepIndex == -1 && directorySepIndex == -1) {
			domainSuffixEnd = url.length();		
		} else {
			//either a port or a directory was found
			if(portSepIndex != -1 && (directorySepIndex >= portSepIndex || directorySepIndex == -1)){
				// Inside this branch this condition always holds, so the port separator is the end
				// of the domain whenever it comes first.
				if(directorySepIndex == -1 || (portSepIndex < directorySepIndex && portSepIndex != -1)) {
					domainSuffixEnd = portSepIndex;
				}
			//if no port was found, then the end must be the directory				
			} else {
				domainSuffixEnd = directorySepIndex;
			}
		}
		
		//a host with a single dot, such as example.com, is all domain
		if(url.lastIndexOf(DOMAINSEP, domainSuffixEnd - 1) < domainStart) {
			domainStart = subDomainStart;
		}
		String urlDomain = url.substring(domainStart, domainSuffixEnd);
		return urlDomain.equalsIgnoreCase(domain);
	}
	
	public static String getWebRoot(String url) {
		int subDomainStart = url.indexOf(HTTPHEADER) + HTTPHEADER.length();
		int domainSuffixEnd = url.length();
		
		//grab when the end of the url would be, if no directory or port found specified
		//if port found, then that is the end, otherwise must be the directory, if
		//directory can't be found then it is the end of the string; a host holds neither, so
		//they are searched for from its start
		int portSepIndex = url.indexOf(PORTSEP, subDomainStart);
		int directorySepIndex = url.indexOf(DIRSEP, subDomainStart);
		if(portSepIndex == -1 && directorySepIndex == -1) {
			domainSuffixEnd = url.length();		
		} else {
			//either a port or a directory was found
			if(portSepIndex != -1 && (directorySepIndex >= portSepIndex || directorySepIndex == -1)){
				if(directorySepIndex == -1 || (portSepIndex < directorySepIndex && portSepIndex != -1)) {
					domainSuffixEnd = portSepIndex;
				}
			//if no port was found, then the end must be the directory				
			} else {
				domainSuffixEnd = directorySepIndex;
			}
		}
		
		return HTTPHEADER + url.substring(subDomainStart, domainSuffixEnd);
	}
	
	public static String getCurrentDir(String url) {
		// A URL ending in "/" returns itself; one without any "/" makes substring throw.
		return url.substring(0, url.lastIndexOf(DIRSEP)) + DIRSEP;
	}
	
	/**Read the contents of the given webpage and returns the resulting text.
	 * @param sourceURL - the specified url of the file to read in
	 * @return the contents of the web page
	 * @throws WrappedException
	 * */
	public static String readURL(String sourceURL)
			throws WrappedException {
		try {
	        // Create a WebConversation object.
	        WebConversation webConversation = new WebConversation();
	 
	        // Issue a GET request for the given url and
	        // receive the response.
	        WebRequest webRequest = new GetMethodWebRequest( sourceURL );
	        WebResponse webResponse = webConversation.getResponse( webRequest );
	 
	        // Get the response text
	        return webResponse.getText();
		} catch(Exception e) {
			// Every failure, HTTP error statuses included, is rethrown under a single message key.
			throw new WrappedException("WebUtilities.UnableToReadURL", e);
		}
	}
	
	/**Opens a connection to the given url and returns the bytes read from it, without writing anything.
	 * */
	public static byte[] performHttpOpenRead(URL url) throws WrappedException {
		return performHttpOpenWriteRead(url, null);
	}
	
	/**Opens a connection to the given url, writes the given bytes if there are any, and returns the bytes read back.
	 * */
	public static byte[] performHttpOpenWriteRead(URL url, byte[] writeBytes) throws WrappedException {
		byte[] readBytes = null;
		try {
		    HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
		    httpConnection.setDoInput(true);
		    // Output is enabled even for reads; HttpURLConnection then treats the request as a
		    // POST.
		    httpConnection.setDoOutput(true);
		    httpConnection.setUseCaches(false);
		    httpConnection.connect();

		    //write out information to the server
		    if(writeBytes != null) {
			    // getOutputStream is called after connect; the request body is sent only once
			    // getInputStream is called.
			    OutputStream outStream = httpConnection.getOutputStream();
			    outStream.write(writeBytes);
			    outStream.flush();
			    outStream.close();
		    }
		    
		    InputStream inStream = httpConnection.getInputStream();
		    ByteArrayOutputStream holderStream = new ByteArrayOutputStream();
		    IOUtilities.copy(inStream, holderStream);
		    inStream.close();

		    readBytes = holderStream.toByteArray();
		    
		} catch(IOException e) {
			throw new WrappedException("WebUtilities.UnableToPerformHttpOpenWriteRead", e);
		}
		return readBytes;
	}
	
	public static void main(String[] args) {
	}

}
