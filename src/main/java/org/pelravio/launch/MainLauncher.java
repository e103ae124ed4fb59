package org.pelravio.launch;

import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelravio.exceptions.WrappedException;
import org.pelravio.logging.LogConfigWatchDog;
import org.pelravio.util.ReflectionUtilities;

/**
 * Command line launcher. Starts a LogConfigWatchDog on the log4j
 * configuration file (the <code>log4j.configuration</code> system property,
 * or <code>log4j.properties</code> by default), then invokes the
 * <code>main(String[])</code> method of the class named by the first
 * argument, passing it the remaining arguments.
 * 
 * Usage: <br>
 * <code>MainLauncher yoursubpackage.YourMainClassName [args...]</code>
 */
public class MainLauncher
{
	private static Log log = LogFactory.getLog(MainLauncher.class);

	public static void main(String[] args)
	{
		String propFile = System.getProperty("log4j.configuration");
		
		if (propFile == null)
		{
			propFile = "log4j.properties";
		}
		
		try
		{
			// Rechecks the log configuration every 60000 ms (one minute). A failure to start the
			// watchdog is logged, and the target class is still launched.
			LogConfigWatchDog watchDog = new LogConfigWatchDog(propFile, 60000);
			watchDog.start();
		}
		catch (WrappedException e)
		{
			log.error(e);
		}
		
		if (args.length < 1) {
			System.out.println("usage: MainLauncher [main-class]");
			// Exits with status 0 even though no class name was given.
			System.exit(0);
		}
		
		String className = args[0];
		log.info("---> MainLauncher.java::main() className = " + className);
		
		// Drops the class name and passes the rest on. For example, args {"a.B","x","y"} gives
		// childArgs {"x","y"}.
		String[] childArgs = new String[args.length-1];
		System.arraycopy(args, 1, childArgs, 0, args.length-1);

		try
		{
			Class[] argClasses = new Class[1];
			
			// The JVM's binary name for String[], so the lookup finds main(String[]).
			argClasses[0] = Class.forName("[Ljava.lang.String;");
			
			Class mainClass = Class.forName(className);
			Method mainMethod = ReflectionUtilities.getMethod(mainClass, "main", argClasses);
		
			// Wraps the array in an Object[] so invoke passes it as the single argument instead of
			// spreading it as varargs.
			Object[] invokeArgs = {childArgs};
			// Null receiver, because main is static.
			mainMethod.invoke(null, invokeArgs);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			log.error(e);
		}
	}
}
