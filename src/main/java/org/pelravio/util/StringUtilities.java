package org.pelravio.util;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelravio.datastructures.IndexedHashMap;
import org.pelravio.exceptions.WrappedException;

public class StringUtilities {
	private static final String ARGREGEXP = RegExUtilities.escapeRegExSpecialsGenerically("{x}");
	public static final String EMPTYSTR = "";
	public static final String CARRIAGE_RET = "\n";

	//logger utilities
	private static Log log = LogFactory.getLog(StringUtilities.class);

	/**Replaces the place holders the input string with the corresponding 
	 * argument from the provided method parameter.  Any place that the input string
	 * has {x} will be replaced with the corresponding argument in method parameter 
	 * arguments.  Where x is an integer between 0 to n in sequence, where n is 1 less
	 * than the size of arguments.*/
	public static String replaceArguments(String input, List arguments) {
		String result = input;
		
		for(int i=0; i<arguments.size(); i++) {
			// Builds the escaped pattern for "{i}" by substituting the index for the letter x, for
			// example "{x}" with i = 2 matches the literal text "{2}".
			String tmpArgRegExp = ARGREGEXP.replaceAll("x", String.valueOf(i));
			String tmpArg = (String)arguments.get(i);
			//the tmpArg can have regular expression special characters so we need to escape them
			tmpArg = RegExUtilities.escapeRegExSpecialsGenerically(tmpArg);
			
			result = result.replaceAll(tmpArgRegExp, tmpArg);
		}
		return result;
	}
	
	/**Replaces the input string with the contents of the map, map key value pairs represent
	 * string replacement.  Where the key of the map match with partial strings within the input
	 * string will be replaced with the keys value within the map.  
	 * 
	 * NOTE:  Since the map key represents a string pattern (RegEx) the input keys should be escaped.  If no
	 * escaping should be done then use the method replaceUsingUnescapedMap.
	 * 
	 * String replacement is done in the order in which the keys are added.
	 * 
	 * @param input - string which parts of it will be replaced
	 * @param map - map containing the the key value pairs indicating string replacement
	 * @return the resulting string with the replacements applied
	 * */
	public static String replaceUsingMap(String input, IndexedHashMap map) {
		String result = input;
		for(int i=0; i<map.size(); i++) {
			String tmpKey = (String)map.getKey(i);
			String tmpValue = (String)map.get(tmpKey);
			// Keys are used as regular expressions and values as replacement text, so a '$' or '\'
			// in a value must already be escaped; later entries see the output of earlier ones.
			result = result.replaceAll(tmpKey, tmpValue);
		}
		return result;
	}
	
	/**Replaces the input string with the contents of the map, map key value pairs represent
	 * string replacement.  Where the key of the map match with partial strings within the input
	 * string will be replaced with the keys value within the map.  Both the key and values of the 
	 * map will be further processed and escaped to eliminate any RegEx patterns.  This method is 
	 * usually convenient since Strings typically will contain RegEx special characters.  If the user
	 * want no such escape then they should use replaceUsingMap. 
	 * 
	 * @param input - string which parts of it will be replaced
	 * @param map - map containing the the key value pairs indicating string replacement
	 * @return the resulting string with the replacements applied
	 * */
	public static String replaceUsingUnescapedMap(String input, IndexedHashMap map) {
		String result = input;
		for(int i=0; i<map.size(); i++) {
			// Each key and value is escaped before use, so both match and insert literally.
			String tmpKey = RegExUtilities.escapeRegExSpecialsGenerically((String)map.getKey(i));
			String tmpValue = RegExUtilities.escapeRegExSpecialsGenerically((String)map.get(map.getKey(i)));
			result = result.replaceAll(tmpKey, tmpValue);
		}
		return result;
	}
	
	/**
	 * Returns the segment repeated repeatTimes times; zero or a negative count gives an empty
	 * string.
	 */
	public static String buildFillString(String fillSegment, int repeatTimes) {
		StringBuffer fillBuffer = new StringBuffer();
		for (int i=0; i< repeatTimes; i++) {
			fillBuffer.append(fillSegment);
		}
		
		return fillBuffer.toString();
	}
	
	/** Simple tab to spaces for code indention.  Input lines will replace any tab
	 * with the corresponding number of fillstrings to make up for the tab size.
	 * This is useful for working with fixed width font code editors, to show the 
	 * indention.
	 * 
	 * For example a line such as "\t" will be replaced with 4 spaces.  So the function
	 * would convert the line to four spaces because it automatically computes the number
	 * of fill strings to insert.  The other lines such as "ab\tcd" would be replaced with 
	 * "ab  cd".  The size of the replacement would depend on the the size of the beginning
	 * prefix.
	 * @param input - a String which contains lines containing tab characters.
	 * @param tabSize - the number of spaces that the replacement for tab should match.
	 * @return the tab replaced string.
	 * */
	public static String tabToSpaces(String input, int tabSize) {
		StringBuffer result = new StringBuffer();
		// Lines are rebuilt with "\n" appended to each, so the result always ends in a newline
		// even if the input did not, and a "\r" before a newline stays in the line.
		String lines[] = input.split("\\n");
		//tmpBuffer is used within the loop but made here so as to reduce having to
		//to create and allocate the buffer 
		StringBuffer tmpBuffer = new StringBuffer();
		for(int i=0; i<lines.length; i++) {
			int lastTabPos = -1;
			int nextTabIndex;
			int virtualLineIndex = 0;
			
			String tmpLine = lines[i];
			tmpBuffer.delete(0, tmpBuffer.length());
			
			//while there are still tabs to replace
			while((nextTabIndex = tmpLine.indexOf("\t",lastTabPos+1)) != -1) {
				String prior = tmpLine.substring(lastTabPos+1, nextTabIndex);
				
				//substract the tab character, and add in the computed number of spaces
				virtualLineIndex += prior.length(); 
				// Example with tabSize 4: "ab\tcd" reaches column 2 at the tab, so 4 - 2 % 4 = 2
				// spaces are added; a tab at column 4 gets a full 4 spaces.
				int spacesForThisTab = tabSize - (virtualLineIndex % tabSize);
				virtualLineIndex += spacesForThisTab;
				tmpBuffer.append(prior);
				tmpBuffer.append(buildFillString(" ", spacesForThisTab));
				
				lastTabPos = nextTabIndex;
			}
			
			//append the rest of the line if not, finished already
			if(lastTabPos < tmpLine.length()) {
				tmpBuffer.append(tmpLine.substring(lastTabPos+1));
			}
			result.append(tmpBuffer.toString()).append(CARRIAGE_RET);
		}
		return result.toString();
	}
	
	/**Checks if the string is null or empty.
	 * @result true if str is null or is equal to the empty string, false otherwise*/
	public static boolean isEmpty(String input) {
		boolean result = true;
		if(input != null && !input.equals(EMPTYSTR)) {
			result = false;
		} else {
			result = true;
		}
		return result;
	}
	
	/**Breaks up the input line into sublines that have a maximum of maxCharsPerLine.
	 * For instance, if maxCharsPerLine is 15 and rawLine is 29 characters, then the
	 * returned list will contain 2 elements (of strings).  The first string will have
	 * 15 characters.  The second string will have 14 (15+14=29).
	 * 
	 * A carriage return will be added to each line.
	 * 
	 * @param rawLine - the raw string that will be broken up into multiple strings
	 * @param maxCharsPerLine - the maximum number of characters per line
	 * */
	public static List chopIntoMaxLines(String rawLine, int maxCharsPerLine) {
		List choppedLines = new ArrayList();
		
		int lineEndIndex;
		String remainingLine = rawLine; 
		while(remainingLine != null && remainingLine.length() > 0) {
			// A maxCharsPerLine of zero or less makes substring fail or never shorten the line, so
			// the value must be positive.
			lineEndIndex = Math.min(remainingLine.length(), maxCharsPerLine);
			String tmpLine = remainingLine.substring(0, lineEndIndex);
			tmpLine  = tmpLine + CARRIAGE_RET;
			choppedLines.add(tmpLine);
			
			remainingLine = remainingLine.substring(lineEndIndex);
		}
		
		return choppedLines;
	}
	
	
	/**Splits the raw line into sublines with new lines.
	 * 
	 * @param rawLine - the raw string that will be broken up into multiple strings
	 * @return the list of strings that have already been chopped up into separate 
	 * lines
	 * */
	public static List chopNewLines(String rawLine) {
		return grabTokens(rawLine, CARRIAGE_RET);
	}
	
	/**Grab the tokens from the raw string.
	 * @param rawString - the raw string whose tokens should be grabbed
	 * @param delimeter - the delimiter characters separating the tokens
	 * @return the list of tokens
	 */
    public static List grabTokens(String rawString, String delimeter) {
        List tokens = new ArrayList();
        // StringTokenizer treats every character of the delimiter as a separator and drops empty
        // tokens, so blank lines are lost.
        StringTokenizer st = new StringTokenizer(rawString, delimeter);
        while (st.hasMoreTokens()) {
            tokens.add(st.nextToken());
        }
        return tokens;
    }
    
	/**Counts the number of tokens in a raw string
	 * @param rawString - the raw string whose tokens should be counted
	 * @param delimeter - the delimiter characters separating the tokens
	 * @return the number of tokens in the raw string
	 */
    public static int countTokens(String rawString, String delimeter) {
    	StringTokenizer st = new StringTokenizer(rawString, delimeter);
    	return st.countTokens();
    }

    public static String convertBytesToString(byte[] bytes) {
    	// Decodes with the platform default charset, so the result can differ from one machine to
    	// another.
    	String str = new String(bytes);
    	return str;
    }
    
    public static String convertBytesToString(byte[] bytes, String charsetName) throws UnsupportedEncodingException {
    	String str = new String(bytes, charsetName);
    	return str;
    }

    
	public static void main(String[] args) {
		String input = "This is a {0} replacement {1}";
		ArrayList arguments = new ArrayList();
		arguments.add("test");
		arguments.add("message");
		
		log.info(replaceArguments(input, arguments));
		
		//test the tab to spaces conversion
		try {
			String contents = FileUtilities.getTextFileContents(new File("\\sample.txt"));
			String result = tabToSpaces(contents, 4);
			FileUtilities.saveTextFile(new File("\\sample_out.txt"), result);
		} catch(WrappedException e) {
			log.error(e);
		}
	}

}
