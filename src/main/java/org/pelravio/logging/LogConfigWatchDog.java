package org.pelravio.logging;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.PropertyConfigurator;
import org.pelravio.datastructures.numeric.DateTime;
import org.pelravio.datastructures.thread.WorkThread;
import org.pelravio.event.GenericEvent;
import org.pelravio.event.GenericEventListener;
import org.pelravio.exceptions.WrappedException;
import org.pelravio.network.NetworkUtilities;
import org.pelravio.util.FileUtilities;

/**
 * Watches a log4j properties file on its own WorkThread and reloads log4j whenever the file's
 * lastModified time changes. The watchdog also listens to that thread and restarts it after an
 * error.
 */
public class LogConfigWatchDog implements GenericEventListener
{
	private static Log log = LogFactory.getLog(LogConfigWatchDog.class);
	
	private static final String DATEFORMATSTRING = "yyyy-MM-dd HH:mm:ss";

	private String macAddress;
	private String fileName;
	private long interval;
	private WorkThread monitorThread;

	public LogConfigWatchDog(String fileName, long interval) throws WrappedException
	{
		super();
		init(fileName, interval);
	}
	
	/**
	 * @param fileName the name of file to monitor
	 * @param interval the number of msecs to monitor between each check
	 * @throws WrappedException
	 */
	public void init(String fileName, long interval) throws WrappedException
	{
		this.fileName = fileName;
		this.interval = interval;
		
		try
		{
		    // The MAC address only labels log lines. If it can't be read, it stays null and setup
		    // continues.
		    macAddress = NetworkUtilities.getNICMACAddress();
		}
		catch (WrappedException e)
		{
		    log.error(e);
		}
		
		monitorThread = new WorkThread(this, "monitor");
		// Registers itself for thread events, so eventGenerated can restart the monitor when it
		// fails.
		monitorThread.addThreadListener(this);
		
		log.debug("LogConfigWatchDog [" + macAddress + "] has been initialized");
	}

	/**
	 * Invoked as a WorkThread by the monitor thread. If the file given by
	 * the filename does not exist, it is created from the classpath resource
	 * of the same name. The log4j configuration is then loaded from it.<br>
	 * Each time the file is detected to have changed (the lastModified value is
	 * different), this method will invoke the <code>PropertyConfigurator</code> 
	 * with the absolute path name of the file to parse and reset the logging 
	 * framework.
	 *
	 */
	public void monitor()
	{
		log.info("LogConfigWatchDog [" + macAddress + "] beginning to monitor [" + fileName + "]");

		File file = null;
		// -1 means not read yet. It is replaced by the file's stamp before the loop starts.
		long tstamp = -1;

		try
		{
			file = new File(fileName);

			if (file.exists()) {
				log.info("LogConfigWatchDog [" + macAddress + "] using found config file ["
						+ file.getAbsolutePath() + "]");
			}
			else {

				log.info("LogConfigWatchDog [" + macAddress + "] copy config file from jar");
				InputStream resourceStream = LogConfigWatchDog.class.getClassLoader().getResourceAsStream(fileName);
				// Writes the bundled resource out to disk, so the file can be edited and watched
				// from then on.
				FileUtilities.saveTextFile(file, resourceStream);
			}
			tstamp = file.lastModified();
			log.info("LogConfigWatchDog [" + macAddress + "], file [" + file.getAbsolutePath() + "], lastModified ["
					+ new DateTime(tstamp).getFormattedDateCustom(DATEFORMATSTRING) + "]");

			// Loads the configuration once now. The loop then reloads only on a change, because
			// the stamp already matches.
			PropertyConfigurator.configure(file.getAbsolutePath());
		}
		catch (WrappedException we) {
			log.error(we);
		}
		
		while (true)
		{
			try
			{
				// lastModified returns 0 if the file is missing, so deleting the file counts as a
				// change.
				long newStamp = file.lastModified();
				
				if (newStamp != tstamp)
				{
					PropertyConfigurator.configure(file.getAbsolutePath());
					log.info("LogConfigWatchDog [" + macAddress + "] detected change in log file [" + file.getAbsolutePath() + "], lastModified ["
							+ new DateTime(newStamp).getFormattedDateCustom(DATEFORMATSTRING) + "]");
				}
				// Always records the latest stamp, so each change triggers one reload only.
				tstamp = newStamp;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				log.error(e);
			}

			try {
				// Sleeps for the configured interval. An interrupt is only logged, and the loop
				// keeps running.
				Thread.sleep(interval);
			}
			catch (InterruptedException e) {
				
				e.printStackTrace();
				log.error(e);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see org.pelravio.event.GenericEventListener#eventGenerated(org.pelravio.event.GenericEvent)
	 */
	public void eventGenerated(GenericEvent event)
	{
		log.info("LogConfigWatchDog [" + macAddress + "] detected an error while monitoring, attributesMap = \n" + event.getAttributesMap());
		
		// Expects the event to carry the failure under WorkThread.INNERTHROWABLE; if it is missing,
		// printStackTrace throws NullPointerException.
		Throwable t = (Throwable)event.getAttribute(WorkThread.INNERTHROWABLE);
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);
		t.printStackTrace(printWriter);
		log.info("LogConfigWatchDog [" + macAddress + "] providing error stack trace\n" + stringWriter.toString());
		
		// Restarts the same WorkThread, so monitor runs again from the start and reloads the
		// configuration.
		monitorThread.start();
		log.info("LogConfigWatchDog [" + macAddress + "] restarted monitor thread");
	}
	
	public void start()
	{
		monitorThread.start();
	}
}
