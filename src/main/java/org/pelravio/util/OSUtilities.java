package org.pelravio.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelravio.datastructures.IndexedHashMap;
import org.pelravio.exceptions.WrappedException;

/**
 * Operating system related utilities.
 */


public class OSUtilities
{
	/** Used to make OS-less processing easier and more maintainable */
	private static final String OSNAMEPROPERTY =  "os.name";	
	private static final String WINDOWS = "windows";
	private static final String LINUX = "linux";
	
	/** Holds windows OS environment data */
	private static IndexedHashMap windowsEnvironment = null;
	
	/** Logger */
    private static Log log = LogFactory.getLog(OSUtilities.class);
	
    /*
     * Log some JVM and OS environment information
     */
    public static void displayJVMEnvironment()
	{
 		log.info("Class Path:      " + System.getProperty("java.class.path"));
		log.info("Class Version:   " + System.getProperty("java.class.version"));
		log.info("Java Home:       " + System.getProperty("java.home"));
		log.info("Java Vendor:     " + System.getProperty("java.vendor"));
		log.info("Java Version:    " + System.getProperty("java.version"));
		log.info("OS Architecture: " + System.getProperty("os.arch"));
		log.info("OS Name:         " + System.getProperty("os.name"));
		log.info("OS Version:      " + System.getProperty("os.version"));
		log.info("User Directory:  " + System.getProperty("user.dir"));
		log.info("User Home:       " + System.getProperty("user.home"));
		log.info("User Name:       " + System.getProperty("user.name"));
	}

 	/**
     Tests for Windows OS.
     @return boolean	True if OS is windows.
 	*/

   public static boolean isWindows()
   {    
   		// Throws NullPointerException if the os.name property is unset.
   		String os = System.getProperty(OSNAMEPROPERTY).toLowerCase();
   		
	    if (os.indexOf(WINDOWS) != -1)
	    {
	    	return true;
	    }
	    else
	    {
	    	return false;
	    }
	}

 	/**
     Tests for Linux OS.
     @return boolean	True if OS is linux.
 	*/

   public static boolean isLinux()
   {    
   		String os = System.getProperty(OSNAMEPROPERTY).toLowerCase();
   		
	    if (os.indexOf(LINUX) != -1)
	    {
	    	return true;
	    }
	    else
	    {
	    	return false;
	    }
	}

	private static void initWindowsEnvironment() throws WrappedException
	{
		// On non-Windows systems env is run instead, so the map holds that environment despite the
		// name.
		String cmd = "env";
		
		String os = System.getProperty(OSNAMEPROPERTY).toLowerCase();
		
		if (os.indexOf(WINDOWS) != -1) 
		{
			// os is lowercased, so Windows ME is found as " me"; it, 95 and 98 pick command.com.
			cmd = ((os.indexOf("95") == -1) && 
					(os.indexOf("98") == -1) &&  
					(os.indexOf(" me") == -1) ? "cmd" : "command.com") + " /Cset";
		}

		try
		{
			// Only stdout is drained; stderr is never read and the process is not waited on.
			Process p = Runtime.getRuntime().exec(cmd);
			BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line = "";
			
			// The field is assigned before reading, so a failure partway through leaves a partial
			// map that later calls return as is.
			windowsEnvironment = new IndexedHashMap();
			
			while((line = br.readLine())!= null) 
	    	{
	      		 // A line without "=", such as the second line of a value of several lines, is
	      		 // skipped.
	      		 if (line.indexOf("=") != -1)
	      		 	windowsEnvironment.put(line.substring(0, line.indexOf("=")), 
	      		 		line.substring(line.indexOf("=")+1));
	    	}    
			
			br.close();
		}
		
		catch (IOException e)
		{
			throw new WrappedException("OSUtilities.UnableToReadWindowsEnviroment", e);
		} 
	}

	public static synchronized IndexedHashMap getWindowsEnvironment() throws WrappedException
	{
		// The map is built once and cached; synchronized, so concurrent first calls build it once
		// and none sees it half filled.
		if( windowsEnvironment == null )
		{
			initWindowsEnvironment();
		}
		
		return windowsEnvironment;
	}

	public static String getWinEnvVariable(String varName) throws WrappedException
	{
		IndexedHashMap windowsEnvironment = getWindowsEnvironment();
		
		// Returns null for an unknown name; keys match exactly as printed, case included.
		return (String) windowsEnvironment.get(varName);
	}
	
	/**
     Executes a command and returns the started process.
     @param command The command to execute.
  	@return The Process running the command.
 	*/

	public static Process executeCommand(String command) throws WrappedException 
	{

		Process process = null;
		
		try 
		{
			Runtime runtime = Runtime.getRuntime();

			// exec splits the command on whitespace with no shell, so pipes, redirection and
			// quoting are not interpreted.
			process = runtime.exec(command);
		}
		
		catch (IOException e)
		{
			throw new WrappedException("OSUtilities.UnableToExecuteCommand", e, command);
		} 

		return process;
	}

 	/**
     Executes a command and returns the stdout results in a string.
 	 @param command The command to execute.
 	 @return The stdout command output as a String.
 	*/

	public static String runCommand(String command) throws WrappedException 
	{

		String results = null;
		
		try 
		{
			Process process = executeCommand(command);
			
			// Stderr is read on a thread of its own and dropped, so a command that writes much
			// there cannot block.
			new Thread(() -> {
				try {
					process.getErrorStream().transferTo(OutputStream.nullOutputStream());
				} catch (IOException e) {
				}
			}).start();

			InputStream in = process.getInputStream();

			StringBuffer resultsBuffer = new StringBuffer(1024);

			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String line = "";

			while((line = br.readLine())!= null) 
			{
      			// Line endings are normalized to "\n", and a final line without a terminator still
      			// gets one.
      			resultsBuffer.append(line).append("\n");
			}    
			
			br.close();
			
			results  = resultsBuffer.toString();
		}
		
		catch (IOException e)
		{
			throw new WrappedException("OSUtilities.UnableToReadCommandOutput", e);
		} 

		return results;
	}
  
  
}
