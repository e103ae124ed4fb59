package org.pelravio.util;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelravio.datastructures.IndexedHashMap;
import org.pelravio.exceptions.WrappedException;

/**
 * Contains regular expression utilities
 */
public class RegExUtilities {

	/**
	 * Keys are regex patterns, each matching one special character; values are replacement
	 * strings, whose backslashes are doubled again because replacement text treats backslash as an
	 * escape.
	 */
	private static final IndexedHashMap REGEXSPECIALSMAP = new IndexedHashMap();
	private static Log log = LogFactory.getLog(RegExUtilities.class);	
	
	/** 
	 * 
	 * acts statically to initialize index hash map for regex's special symbols
	 * 
	 */
	
	static {
		// Backslash comes first so that, if replacements are applied in insertion order, the
		// escapes added for later characters are not escaped a second time.
		REGEXSPECIALSMAP.put("\\\\", "\\\\\\\\");
        REGEXSPECIALSMAP.put("\\/", "\\\\/");
        REGEXSPECIALSMAP.put("\\.", "\\\\.");
        REGEXSPECIALSMAP.put("\\*", "\\\\*");
        REGEXSPECIALSMAP.put("\\+", "\\\\+");
        REGEXSPECIALSMAP.put("\\?", "\\\\?");
        REGEXSPECIALSMAP.put("\\|", "\\\\|");
        REGEXSPECIALSMAP.put("\\(", "\\\\(");
        REGEXSPECIALSMAP.put("\\)", "\\\\)");
        REGEXSPECIALSMAP.put("\\[", "\\\\[");
        REGEXSPECIALSMAP.put("\\]", "\\\\]");
        REGEXSPECIALSMAP.put("\\{", "\\\\{");
        REGEXSPECIALSMAP.put("\\}", "\\\\}");
        REGEXSPECIALSMAP.put("\\^", "\\\\^");
        REGEXSPECIALSMAP.put("\\$", "\\\\\\$");
	}
	
	/** 
	 * 
	 * NOTE:  ************ this method is just a call to java.util.regex.Pattern.quote(String)
	 * 
	 *  quotes the input so that it is matched literally
     * 
     * @param input the text to escape 
     * @return a regular expression (String) matching the input literally
     */

	public static String escapeRegExSpecials(String input) {
		// The result wraps input in \Q...\E rather than escaping characters one by one, so it
		// suits only a regex, not a replacement string.
		return Pattern.quote(input);
	}
	
	/** 
	 * 
	 *  escapes regular expressions special symbols by building a map for replacements
     * 
     *  \     
     *  /
     *  .
     *  *
     *  +
     *  ?
     *  |
     *  (
     *  )
     *  [
     *  ]
     *  {
     *  }
     *  ^
     *  $
     * 
     * @param input the text to escape 
     * @return a regular expression (String) representing the escaped input with regex special symbols escaped
     */

	public static String escapeRegExSpecialsGenerically(String input) {
        return StringUtilities.replaceUsingMap(input, RegExUtilities.REGEXSPECIALSMAP);
    }

	
    /**
     * wrapping fun for java.util.regex
     * @param input
     * @param regEx
     * @return
     */
	public static boolean matches(CharSequence input, String regEx) {
		// Pattern.matches needs the whole input to match, not just a substring; the pattern is
		// compiled anew on each call.
		return Pattern.matches(regEx, input);
	}
    
	/**
     * wrapping fun for java.util.regex
     * @param input
     * @param regEx
     * @return
     * @throws WrappedException
     */
	public static ArrayList findMatches(String input, String regEx) throws WrappedException {
		ArrayList matches = new ArrayList();
        Pattern p = null;
        Matcher m = null;
		try {
	        p = Pattern.compile(regEx);  // the source
	        m = p.matcher(input);
	        // Matches are collected in order and do not overlap; a pattern that can match the
	        // empty string adds empty entries.
	        while (m.find()) {
	        	matches.add(m.group());
	        }
		} catch (RuntimeException e) {
			throw new WrappedException("RegExUtilities.UnableToFindMatches", e);
		}
        return matches;
	}
    
    /**
     * wrapping fun for java.util.regex
     * 
     * @param input
     * @param regEx
     * @return
     * @throws WrappedException
     */
	public static ArrayList findGroups(String input, String regEx) throws WrappedException {
		ArrayList rootGroups = new ArrayList();
        Pattern p = null;
        Matcher m = null;
		try {
	        p = Pattern.compile(regEx);  // the source
	        m = p.matcher(input);
	        // The group count comes from the pattern, so it is known before find() is called.
	        int groupCount = m.groupCount();
	        log.debug("---> RegExUtilities.java::findGroups() # of groups = " + groupCount);
	        while (m.find()) {
            	ArrayList subGroups = new ArrayList();
            	// Index 0 is the whole match, hence groupCount + 1 entries; groups that did not
            	// take part add null.
            	for (int i = 0; i < groupCount + 1; i++) {
        	        subGroups.add(m.group(i));
            	}
            	rootGroups.add(subGroups);
	        }
		} catch (RuntimeException e) {
			throw new WrappedException("RegExUtilities.UnableToFindGroups", e);
		}
        return rootGroups;
	}

    public static String caseInSensitivePatternFromKeyword(String keyword) {
    	String tmpChar = null;
    	StringBuffer pattern = new StringBuffer();
    	for (int i = 0; i < keyword.length(); i++) {
    		tmpChar = keyword.substring(i, i + 1);
    		// For each character, a bracket class with both cases, such as "ab" giving "[Aa][Bb]";
    		// characters are not escaped, so "]" or "^" in the keyword change the pattern.
    		pattern.append("[").append(tmpChar.toUpperCase()).append(tmpChar).append("]");
    	}
    	return pattern.toString();
    }
    
    public static void main(String[] args) {
    	try {
        String input = "onetwotwoonetwo";
        log.info("---> RegExUtilities.java::main() input = " + input);
        log.info("__________________________________________________________");
        // For this input the first pattern finds separate matches; the trailing + in the second
        // lets one match take in more repetitions, while each group reports only its last capture.
        String regEx = "((one)?(two)+)";
        ArrayList groups = RegExUtilities.findGroups(input, regEx);
        ArrayList matchList = RegExUtilities.findMatches(input, regEx);
        log.info("---> RegExUtilities.java::main() regEx = " + regEx);
        log.info("---> RegExUtilities.java::main() total match = " +RegExUtilities.matches(input, regEx));
        log.info("---> RegExUtilities.java::main() groups = " + groups);
        log.info("---> RegExUtilities.java::main() match list = " + matchList);
        log.info("__________________________________________________________");
        regEx = "((one)?(two)+)+";
        groups = RegExUtilities.findGroups(input, regEx);
        matchList = RegExUtilities.findMatches(input, regEx);
        log.info("---> RegExUtilities.java::main() regEx = " + regEx);
        log.info("---> RegExUtilities.java::main() total match = " +RegExUtilities.matches(input, regEx));
        log.info("---> RegExUtilities.java::main() groups = " + groups);
        log.info("---> RegExUtilities.java::main() match list = " + matchList);
    	} catch (WrappedException e) {
    		log.error(e);
    	}
    }
    
}
