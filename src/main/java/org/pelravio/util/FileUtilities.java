package org.pelravio.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelravio.datastructures.GenericFileFilter;
import org.pelravio.datastructures.IndexedHashMap;
import org.pelravio.exceptions.WrappedException;

 /**
 Collection of general-purpose utilities for file and input stream management.
*/

public class FileUtilities
{
	/** The file separator for the OS */
	public static final String SEP = File.separator;
	
	/** Block size used for Zip operations */
	public static final int ZIPBLOCKSIZE = 100000;
	
	/** Constant difference between Unix and Windows epoch times (in milliseconds). */
	public static final long EPOCH_DIFF = 11644473600000L;
	
	/** Logger */
	private static Log log = LogFactory.getLog(FileUtilities.class);		
	
 	/**
 	Write out a text file.
 	
 	@param	file		Output (text) file.
 	@param	fileData		String of data to write out.
 	@exception WrappedException Thrown IOExceptions or other problems encountered.
	*/

	public static void saveTextFile(File file, String fileData) throws WrappedException
	{
		try
		{
			FileOutputStream fileStream;
		
			// Opening the stream truncates any existing file, so a failed write leaves the file
			// empty or partly written rather than unchanged.
			fileStream=new FileOutputStream(file.getPath());
			
			// Bytes come from the platform default charset, so the same string can produce
			// different file contents on different JVMs.
			fileStream.write(fileData.getBytes());

			// Close is reached only when the write succeeds; on an exception the stream is left
			// open and the failure surfaces as a WrappedException.
			fileStream.close();
		}
		
		catch (Exception e)
		{
			throw new WrappedException("FileUtilities.UnableToSaveFile", e, file.getPath());
		}
	}	

 	/**
 	Write out a text file.
 	
 	@param	file		Output (text) file.
 	@param	in		InputStream containing data to write out.
 	@exception WrappedException Thrown IOExceptions or other problems encountered.
	*/

	public static void saveTextFile(File file, InputStream in) throws WrappedException
	{
		try
		{
			// The reader and the writer both use the platform default charset, so bytes are
			// decoded and re-encoded rather than copied verbatim.
			FileWriter writer = new FileWriter(file);
			BufferedReader bReader = new BufferedReader(new InputStreamReader(in));
			int bufferSize = 1024;
			char [] cbuf = new char[bufferSize];
			int bytesRead = 0;
			// A read of -1 marks end of stream; the loop also stops on 0, which the reader returns
			// only when asked for zero chars, and bufferSize is always 1024.
			while ((bytesRead = bReader.read(cbuf,0,bufferSize)) > 0)
			{
				writer.write(cbuf,0,bytesRead);
			}			
			writer.close();
		}
		
		catch (Exception e)
		{
			// The same message key as the String overload, so callers cannot tell the two sources
			// of failure apart by key.
			throw new WrappedException("FileUtilities.UnableToSaveFile", e, file.getPath());
		}
	}
 		
 	/**
 	Save a single entry zip file to the filesystem.
 	
 	@param	zipFile		Output zip file.
 	@param	fileName		Name of file to write in zip file.
 	@param	fileData		Data to write out.
 	@exception	WrappedException	Thrown IOExceptions or other problems encountered.
	*/

	public static void saveSingleEntryZipFile(File zipFile, String fileName, String fileData) throws WrappedException
	{
		IndexedHashMap	fileNameToFileData = new IndexedHashMap();
		
		// An empty fileData still produces one entry of zero length.
		fileNameToFileData.put(fileName, fileData.getBytes());
	
		saveZipFile(zipFile, fileNameToFileData);
	}	

 	/**
 	Save a single entry zip file to the filesystem.
 	
 	@param	zipFile		Output zip file.
 	@param	fileName		Name of file to write in zip file.
 	@param	fileData		Data to write out.
 	@exception	WrappedException	Thrown IOExceptions or other problems encountered.
	*/

	public static void saveSingleEntryZipFile(File zipFile, String fileName, byte [] fileData) throws WrappedException
	{
		IndexedHashMap	fileNameToFileData = new IndexedHashMap();
		
		fileNameToFileData.put(fileName, fileData);
	
		saveZipFile(zipFile, fileNameToFileData);
	}	

 	/**
 	Save a zip file to the filesystem.
 	
 	@param	zipFile		Output zip file.
 	@param	fileNameToFileData	Map that associates file names with their data;
 										each name will serve as a new entry in the zip file.
 	@exception	WrappedException	Thrown IOExceptions or other problems encountered.
	*/

	public static void saveZipFile(File zipFile, IndexedHashMap fileNameToFileData) throws WrappedException
	{
		try
		{
			// The FileOutputStream is closed only by closing the ZipOutputStream that wraps it
			// inside writeZipOutputStream.
			FileOutputStream fileOutStream = new FileOutputStream(zipFile.getPath());
			
			writeZipOutputStream(fileOutStream, fileNameToFileData);
		}
		
		catch (Exception e)
		{
			throw new WrappedException("FileUtilities.UnableToSaveZipFile", e, zipFile.getPath());
		}
	}	
				
 	/**
 	Write compressed zip data to an OutputStream.
 	
 	@param	outStream		OutputStream on which to write compressed data.
 	@param	fileNameToFileData	Map that associates file names with their data;
 										each name will serve as a new entry in the zip file.
 	@exception	WrappedException	Thrown IOExceptions or other problems encountered.
	*/

	public static void writeZipOutputStream(OutputStream outStream, IndexedHashMap fileNameToFileData) throws WrappedException
	{
		try
		{
			ZipOutputStream zipOutStream = new ZipOutputStream(outStream);

			// Entries are written in the map's key order, so archive order matches the order in
			// which names were put.
			List fileNames = fileNameToFileData.getOrderedKeys();
			
			for (int i=0; i<fileNames.size(); i++)
			{
				String tmpFileName = (String) fileNames.get(i);	
		    	ZipEntry tmpZipEntry = new ZipEntry(tmpFileName);
		    	// Every value must be a byte array; a String value throws ClassCastException,
		    	// which is wrapped like an IO failure.
		    	byte [] tmpFileData = (byte []) fileNameToFileData.get(tmpFileName);
		    	// ZipOutputStream rejects a second entry with the same name, but keys in the map
		    	// are unique so that cannot happen here.
		    	zipOutStream.putNextEntry(tmpZipEntry);
    			zipOutStream.write(tmpFileData,0,tmpFileData.length);
    			zipOutStream.closeEntry();
			}
			
			// Closing writes the central directory and also closes outStream, so callers cannot
			// write to outStream after this returns.
			zipOutStream.close();
		}
		
		catch (Exception e)
		{
			throw new WrappedException("FileUtilities.UnableToWriteZipOutputStream", e);
		}
	}			

 	/**
 	Write (or append) out a text file.
 	
 	@param	file		Output (text) file.
 	@param	fileData		String of data to write out.
 	@param	append		If true then data is appended to file.
 	@exception WrappedException Thrown IOExceptions or other problems encountered.
	*/

	public static void saveTextFile(File file, String fileData, boolean append) throws WrappedException
	{
		try
		{
			// When append is false the file is truncated first; when true, text is added at the
			// end and the file is created if absent.
			FileWriter writer = new FileWriter(file.getPath(), append);
			
			// Only chars go through the writer, so the bytes on disk depend on the default
			// charset, as in the other text savers.
			writer.write(fileData, 0, fileData.length());

			writer.close();
		}
		
		catch (Exception e)
		{
			throw new WrappedException("FileUtilities.UnableToAppendFile", e, file.getPath());
		}
	}	
	
 	/**
 	Read a text disk file and return
 	the results in a String.
 	
 	@param	file		File to read from.
 	@return	String containing file contents.
 	@exception	WrappedException	Thrown if problem encountered while the file was being read.
	*/

	public static String loadFile(File file)  throws WrappedException	
	{
		return getTextFileContents(file);
	}

	/*
 	Copy the contents of one file to another file.
 	
 	@param file			File containing contents to copy.
 	@param newFile		File to copy to.
	*/
	public static void copyFile(File file, File newFile) throws WrappedException
	{
		try {
			// The FileNotFoundException handled here can only come from opening the source;
			// failures while writing still throw WrappedException.
			FileInputStream in = new FileInputStream(file);
			saveFile(newFile, in);
			in.close();
		} 
		catch (FileNotFoundException e) {
			throw new WrappedException("FileUtilities.UnableToGetContentsFileNotFound", e, file.getPath());
		}
		catch (IOException e) {
			throw new WrappedException("FileUtilities.UnableToGetContentsIOProblem", e, file.getPath());
		}
	}


	// ZIP FILE UTILITIES


 	/**
 	Get the contents of an entry from a compressed zip file (assume text data).
 	
 	@param zipFile			Zip file to retrieve entry from.
 	@param entryName		Entry to retrieve.
 	@return		String containing entry data.
 	@exception	WrappedException	Thrown if file not found.
	*/

	public static String getSingleEntryZipTextFileContents(File zipFile, String entryName) throws WrappedException
	{
		// Decodes with the default charset.
		byte [] entryBytes = getZipEntryBytes(zipFile, entryName);
		if (entryBytes == null)
		{
			throw new WrappedException("FileUtilities.ZipEntryNotFound", null, entryName);
		}
		return new String(entryBytes);
	}

 	/**
 	Get the contents of an entry from a compressed zip file (return as byte array).
 	
 	@param zipFile			Zip file to retrieve entry from.
 	@param entryName		Entry to retrieve.
 	@return		byte [] containing entry data.
 	@exception	WrappedException	Thrown if file not found.
	*/

	public static byte [] getZipEntryBytes(File zipFile, String entryName) throws WrappedException
	{
		// The whole archive is read into memory just to fetch one entry.
		IndexedHashMap fileNameToFileData = getZipFile(zipFile);
		
	    // Returns null when no entry has this exact name; names are matched case-sensitively with
	    // forward slashes.
	    return (byte []) fileNameToFileData.get(entryName);
	}

 	/**
 	Return the contents of a compressed zip disk file
 	
 	@param zipFile			Zip File to process.
 	@return		Map of entry names to entry data.
 	@exception	WrappedException	Thrown if file not found.
	*/

	public static IndexedHashMap getZipFile(File zipFile) throws WrappedException
	{
		IndexedHashMap	zipFileMap = null;

		try
		{
			FileInputStream fileInputStream = new FileInputStream(zipFile);

			zipFileMap = readZipInputStream(fileInputStream);

			fileInputStream.close();
		} 
		catch(Exception e)
		{
			throw new WrappedException("FileUtilities.UnableToReadZipFile", e, zipFile.getPath());
		}

		return zipFileMap;
	}


 	/**
 	Read the contents of a compressed zip InputStream.
 	Entries in the Zip file should be files with a simple directory list.  i.e.,
 	few files with few directories; each filename should be file
 	directory name only.
 	
 	Sample entry names for zip file created in Linux are as follow:
  		/
  		icons/
  		META-INF/
  		scripts/mm4.js
  		META-INF/MANIFEST.MF
		icons/add.gif
  		scripts/linkConstants.js
  		scripts/linkwrapper.js
  		scripts/startup.js
  		index.html
  		
 	Sample entry names for zip file created in Windows do not exclude
 	directories as follows:
  		META-INF/
  		META-INF/MANIFEST.MF
  		icons/
		icons/add.gif
  		scripts/
  		scripts/linkConstants.js
  		scripts/linkwrapper.js
  		scripts/mm4.js
  		scripts/startup.js
  		index.html

 	@param	inStream			ZIP InputStream to process.
 	@return	IndexedHashMap		HashMap; entryName (String) -->  byte []
 	@exception	WrappedException	Thrown if problem encountered reading the stream.
 	
	*/

	public static IndexedHashMap readZipInputStream(InputStream inStream) throws WrappedException
	{
		IndexedHashMap fileNameToFileData = new IndexedHashMap();

	    ZipInputStream zipInStream;
	    
		try
		{
		    zipInStream = new ZipInputStream(inStream);

			ZipEntry tmpZipEntry = zipInStream.getNextEntry();

			ByteArrayOutputStream tmpByteArrayOutputStream = new ByteArrayOutputStream();
			
			while (tmpZipEntry != null)
			{
				String tmpEntryName = tmpZipEntry.getName();

				// One buffer is reused for all entries; toByteArray copies it out, so each stored
				// array is independent.
				tmpByteArrayOutputStream.reset();
				
			    // Directory entries have no data and are stored with an empty array; a duplicate
			    // name later in the stream replaces the earlier bytes.
			    IOUtilities.copy(zipInStream, tmpByteArrayOutputStream, ZIPBLOCKSIZE);
		
				fileNameToFileData.put(tmpEntryName, tmpByteArrayOutputStream.toByteArray());
						
				// Advance to next entry
				tmpZipEntry = zipInStream.getNextEntry();
		    }
		}
		
		catch (Exception e)
		{
			throw new WrappedException("FileUtilities.UnableToReadZipInputStream", e);
		}
			
	    return fileNameToFileData;
	}

 	/**
 	Indicate whether a file is contained in a zip file collection. 
 	
 	@param entryName		Name of zip file entry to find.
 	@param zipFile		Zip File to process.
 	@return	boolean		true if entry exists.
 	@exception	WrappedException	Thrown if problem encountered reading zip file.
 	
	*/

	public static boolean existsZipEntry(String entryName, File zipFile) throws WrappedException
	{
		boolean exists = false;
		
	    ZipInputStream zipInStream;
	    
		try
		{
		    zipInStream = new ZipInputStream(new FileInputStream(zipFile));

			ZipEntry tmpZipEntry = zipInStream.getNextEntry();

			while (tmpZipEntry != null)
			{
				String tmpEntryName = tmpZipEntry.getName();
						
				if (tmpEntryName.equals(entryName))
				{
					exists = true;
					// Returns on the first match, so the stream is closed here too.
					zipInStream.close();
					return exists;
				}
					
				// Advance to next entry
				tmpZipEntry = zipInStream.getNextEntry();
		    }

			zipInStream.close();
		}
		
		catch (Exception e)
		{
			throw new WrappedException("FileUtilities.ProblemDeterminingZipEntryExists", e);
		}
			
	    return exists;
	}

 	/**
 	Extract the contents of a zip file and place resulting file hierarchy on 
 	the filesystem starting in a pre-existing directory. 
 	
 	@param zipFile			Zip file to process.
 	@param outputDirectory	Directory to hold foot of extracted file hierarchy.
 	@exception	WrappedException	Thrown IOExceptions or other problems encountered.
	*/

	public static void extractZipFile(File zipFile, File outputDirectory) throws WrappedException
	{
		try
		{
			// Create the output directory in case it does not exists
			outputDirectory.mkdirs();

			// Extract and save all of the zip file's entries
			ZipFile zFile = new ZipFile(zipFile);

			Enumeration entries = zFile.entries();

			while (entries.hasMoreElements())
			{
				ZipEntry entry = (ZipEntry) entries.nextElement();

				String tmpEntryName = entry.getName();

				File tmpOutputFile = new File(outputDirectory, tmpEntryName);

				log.info("---> FileUtilities.java::extractZipFile() tmpOutputFile = " + tmpOutputFile.getPath());

				if (entry.isDirectory())
				{
					// Directory entries are skipped; the directories they name are created later
					// as parents of files inside them.
					continue;
				}

				// Refuse entries that would be written outside the output directory
				if (!tmpOutputFile.getCanonicalPath().startsWith(outputDirectory.getCanonicalPath() + SEP))
				{
					throw new IOException("Zip entry outside of output directory: " + tmpEntryName);
				}

				// Parents are created only when the target file is missing; an existing file is
				// overwritten by extractOneFile.
				if (!tmpOutputFile.exists())
				{
					tmpOutputFile.getParentFile().mkdirs();

					tmpOutputFile.createNewFile();
				}

				// Each call reopens the archive by path, so extracting n entries opens the zip
				// file n+1 times.
				extractOneFile(tmpEntryName, zipFile, tmpOutputFile);
			}

			zFile.close();
		} 
		catch(Exception e)
		{
			throw new WrappedException("FileUtilities.UnableToExtractZipFile", e, zipFile.getPath());
		}
	}

 	/**
 	Extract the contents of one file from a zip file and place resulting 
 	file on the filesystem.
 	
 	@param entryName			Name of zipfile entry to extract.
 	@param zipFile				Zip file to process.
 	@param entryOutputFile	File to save unzipped file contents to.
 	@exception	WrappedException	Thrown IOExceptions or other problems encountered.
	*/

	public static void extractOneFile(String entryName, File zipFile, File entryOutputFile) throws WrappedException
	{
		try
		{
	    	// The ZipFile and the output stream are closed once the entry is copied.
	    	ZipFile zFile = new ZipFile(zipFile);

			ZipEntry zEntry = zFile.getEntry(entryName);

			InputStream zInputStream = zFile.getInputStream(zEntry);

			FileOutputStream outputStream = new FileOutputStream(entryOutputFile);
		
			IOUtilities.copy(zInputStream, outputStream, ZIPBLOCKSIZE);

			outputStream.close();
			zFile.close();
		}
		
		catch (Exception e)
		{
			throw new WrappedException("FileUtilities.UnableToExtractFile", e, entryName);
		}

	}		

 	/**
 	Get the contents of a text file (all data in the file is assumed to be text data).
 	
 	@param textFile			File to retrieve text contents of.
 	@return		String containing file data.
 	@exception	WrappedException	Thrown if file not found.
	*/

	public static String getTextFileContents(File textFile) throws WrappedException
	{
		StringBuffer fileContents = new StringBuffer();

		try 
		{
			BufferedInputStream bufferedInStream = new BufferedInputStream(new FileInputStream(textFile));

			// available() is only an estimate of what can be read without blocking; for a local
			// file it is usually the remaining size, and reading stops as soon as it reports 0.
			int tmpAvailable = bufferedInStream.available();
			
			while (tmpAvailable > 0) 
			{
		    	byte [] tmpByteArray = new byte[tmpAvailable]; 
		    	// The return value of read is ignored, so a short read appends the zero bytes left
		    	// at the end of the array.
		    	bufferedInStream.read(tmpByteArray, 0, tmpAvailable);
		    	// Each chunk is decoded separately, so a multi-byte character split across two
		    	// chunks decodes wrongly.
		    	fileContents.append(new String(tmpByteArray));
		    	
		    	tmpAvailable = bufferedInStream.available();
			}

			bufferedInStream.close();
		} 
		catch (FileNotFoundException fnfe) 
		{
			throw new WrappedException("FileUtilities.UnableToGetContentsFileNotFound", fnfe, textFile.getPath());
		} 
		catch( IOException ioe) 
		{
			throw new WrappedException("FileUtilities.UnableToGetContentsIOProblem", ioe, textFile.getPath());
		} 
		catch (SecurityException se)
		{
			throw new WrappedException("FileUtilities.UnableToGetContentsSecurity", se, textFile.getPath());
		}
		catch (Exception e)
		{
			throw new WrappedException("FileUtilities.UnableToGetContentsGeneral", e, textFile.getPath());
		}
		
		return fileContents.toString();
	}

 	/**
 	Get the contents of any disk file in a byte array.
 	
 	@param file		File to retrieve contents of.
 	@return		byte array containing file data.
 	@exception	WrappedException	Thrown if file not found.
	*/

	public static byte [] getFileBytes(File file) throws WrappedException
	{
		byte [] bytes = null;
		
		try	
		{
			RandomAccessFile rf = new RandomAccessFile(file, "r");
		
			// A file larger than Integer.MAX_VALUE bytes does not fit in an int, and the cast
			// gives a wrong or negative size.
			int size = (int) rf.length();
			
			bytes = new byte[size];

			rf.readFully(bytes);

			rf.close();
		} 
		catch (FileNotFoundException fnfe)
		{
			throw new WrappedException("FileUtilities.UnableToGetContentsFileNotFound", fnfe, file.getPath());
		} 
		catch( IOException ioe) 
		{
			throw new WrappedException("FileUtilities.UnableToGetContentsIOProblem", ioe, file.getPath());
		}
	
		return bytes;
	}

 	/**
 	Returns a file list for files in a directory and all of its sub-directories.
 	
 	@param theDirectory	Directory to search.
 	@param filter		Filter to filter the output returned by this method.
 	*/
	
	public static List getFiles(File theDirectory, GenericFileFilter filter)
	{
		return getFiles(theDirectory, filter, true, false);
	}

 	/**
 	Returns a file list for files in a directory and optionally all of its sub-directories.
 	
 	@param theDirectory	Directory to search.
 	@param filter		Filter to filter the output returned by this method.
 	@param recurse		Indicates whether search is limited to theDirectory (false)
 						or whether it should include all sub-directories (true).
 	@param includeDirs	Indicates whether to include directories in the returned List.
 	*/
 	
	public static List getFiles(File theDirectory, GenericFileFilter filter, boolean recurse, boolean includeDirs)
	{
	 	List files = new ArrayList();
	 	
		// listFiles returns null when theDirectory is not a readable directory, and the length
		// check then throws NullPointerException.
		File [] filesInDirectory = theDirectory.listFiles();
		
		for (int i=0; i<filesInDirectory.length; i++)
		{
			File tmpFile = filesInDirectory[i];
			
			// Process all files and directories not filtered by filter
			if ((filter == null) || (filter.accept(tmpFile)))
			{
				if (!tmpFile.isDirectory())
				{
					files.add(tmpFile);
				}
				else
				{
					if (recurse)
					{
						files.addAll(getFiles(tmpFile, filter, recurse, includeDirs));
					}
					if (includeDirs)
					{
						files.add(tmpFile);
					}
				}
			}
		}

		return files;
	}	

 	/**
 	Write out a binary file.
 	
 	@param	file		Output (binary) file.
 	@param	fileBytes		Bytes to write to file.
 	@exception WrappedException Thrown IOExceptions or other problems encountered.
	*/

	public static void saveFile(File file, byte[] fileBytes) throws WrappedException
	{
		ByteArrayInputStream inStream = new ByteArrayInputStream(fileBytes);
		
		saveFile(file, inStream);
	}	

 	/**
 	Save a file to the filesystem.
 	
 	@param	file		Output file.
 	@param	in		InputStream containing data to write out.
 	@exception WrappedException Thrown IOExceptions or other problems encountered.
	*/

	public static void saveFile(File file, InputStream in) throws WrappedException
	{
		try
		{
			FileOutputStream fileOutStream = new FileOutputStream(file);
	
			IOUtilities.copy(in, fileOutStream);			

			fileOutStream.close();
		}
		
		catch (Exception e)
		{
			throw new WrappedException("FileUtilities.UnableToSaveFile", e, file.getPath());
		}
	}		
	
 	/**
 	<p>Normalize path for OS on which JVM is running.<p>
 	This ensures, for example that escaped OS-specific file separater
 	characters are changed to the those appropriate for the OS on which
 	the JVM is running (e.g., windows (\) or linux (/).
 	
 	@param	rawPath		Raw file path.
 	@return				Raw path converted to work for OS in which JVM is running.
	*/

	public static String normalizePathToEnv(String rawPath)
	{
		String normalizedPath = rawPath;
		String pathReplacement = null;
	
		if (SEP.equals("\\"))
		{
			pathReplacement = "\\\\";
			
			// replaceAll treats its arguments as regex patterns; the replacement needs "\\\\" in
			// source to emit one backslash, so "a/b" becomes "a\b".
			normalizedPath = rawPath.replaceAll("/", pathReplacement);
		}
		else if (SEP.equals("/"))
		{
			pathReplacement = "\\/";
			
			// Regex "\\\\" matches one backslash and "\\/" emits "/", so "a\b" becomes "a/b".
			normalizedPath = rawPath.replaceAll("\\\\", pathReplacement);
		}
	
		return normalizedPath;
	}

}
