/*
 * Checks FileUtilities for text, byte and zip files and directory listing, OSUtilities for running
 * commands and reading the environment, and IOUtilities.copy. Every test works in a fresh JUnit
 * temporary directory, and failures are expected as WrappedException with a given error key. Open
 * descriptors are counted through /proc/self/fd, so repeated calls can be shown to release their
 * files. Two cases start a child JVM or a shell script to check how commands and environment
 * values are read.
 */
package org.pelravio.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pelravio.datastructures.GenericFileFilter;
import org.pelravio.datastructures.IndexedHashMap;
import org.pelravio.exceptions.WrappedException;

class FileUtilitiesTest {

	/**
	 * JUnit creates this directory before each test and deletes it afterwards.
	 */
	@TempDir
	File dir;

	@Test
	void textFilesAreSavedAppendedAndRead() throws Exception {
		File file = new File(dir, "a.txt");
		FileUtilities.saveTextFile(file, "one\n");
		// true appends to the file instead of replacing it.
		FileUtilities.saveTextFile(file, "two\n", true);
		assertEquals("one\ntwo\n", FileUtilities.getTextFileContents(file));
		FileUtilities.saveTextFile(new File(dir, "b.txt"), new ByteArrayInputStream("copied".getBytes()));
		assertArrayEquals("copied".getBytes(), FileUtilities.getFileBytes(new File(dir, "b.txt")));

		WrappedException missing = assertThrows(WrappedException.class, () -> FileUtilities.getTextFileContents(new File(dir, "none")));
		assertEquals("FileUtilities.UnableToGetContentsFileNotFound", missing.getErrorKey());
		// Copying from a missing source reports the same key as reading it.
		WrappedException notCopied = assertThrows(WrappedException.class, () -> FileUtilities.copyFile(new File(dir, "none"), new File(dir, "c.txt")));
		assertEquals("FileUtilities.UnableToGetContentsFileNotFound", notCopied.getErrorKey());
	}

	@Test
	void zipFilesAreSavedReadAndExtracted() throws Exception {
		IndexedHashMap entries = new IndexedHashMap();
		entries.put("first.txt", "1st".getBytes());
		entries.put("sub/second.bin", new byte[] {0, 1, 2});
		File zip = new File(dir, "x.zip");
		FileUtilities.saveZipFile(zip, entries);

		IndexedHashMap read = FileUtilities.getZipFile(zip);
		// IndexedHashMap keeps insertion order, so the entries come back in the order written.
		assertEquals(List.of("first.txt", "sub/second.bin"), read.getOrderedKeys());
		assertArrayEquals(new byte[] {0, 1, 2}, (byte[]) read.get("sub/second.bin"));
		assertTrue(FileUtilities.existsZipEntry("first.txt", zip));
		assertFalse(FileUtilities.existsZipEntry("third.txt", zip));
		assertEquals("1st", FileUtilities.getSingleEntryZipTextFileContents(zip, "first.txt"));
		assertEquals("FileUtilities.ZipEntryNotFound",
				assertThrows(WrappedException.class, () -> FileUtilities.getSingleEntryZipTextFileContents(zip, "third.txt")).getErrorKey());

		File out = new File(dir, "out");
		// Extraction also creates the sub directory needed by "sub/second.bin".
		FileUtilities.extractZipFile(zip, out);
		assertEquals("1st", Files.readString(new File(out, "first.txt").toPath()));
		assertArrayEquals(new byte[] {0, 1, 2}, Files.readAllBytes(new File(out, "sub/second.bin").toPath()));

		File single = new File(dir, "single.zip");
		FileUtilities.saveSingleEntryZipFile(single, "only.txt", "text");
		assertEquals("text", new String((byte[]) FileUtilities.getZipFile(single).get("only.txt")));
	}

	private static long openFiles() throws Exception {
		// Each entry is an open descriptor of this JVM; try closes the listing so it is not
		// counted later.
		try (Stream<Path> descriptors = Files.list(Path.of("/proc/self/fd"))) {
			return descriptors.count();
		}
	}

	@Test
	void readingCopyingAndExtractingLeaveNoFileOpen() throws Exception {
		File zip = new File(dir, "x.zip");
		FileUtilities.saveSingleEntryZipFile(zip, "first.txt", "1st");
		File text = new File(dir, "a.txt");
		FileUtilities.saveTextFile(text, "text");

		long before = openFiles();
		// Twenty rounds of five calls: a leak in any call would add at least 20 descriptors, well
		// above the slack of 10 left for the JVM's own files.
		for (int i = 0; i < 20; i++) {
			FileUtilities.getZipFile(zip);
			FileUtilities.existsZipEntry("first.txt", zip);
			FileUtilities.extractZipFile(zip, new File(dir, "out"));
			FileUtilities.getTextFileContents(text);
			FileUtilities.copyFile(text, new File(dir, "copy.txt"));
		}
		assertTrue(openFiles() - before < 10);
	}

	@Test
	void zipEntriesOutsideTheOutputDirectoryAreRefused() throws Exception {
		IndexedHashMap entries = new IndexedHashMap();
		// The name resolves to dir itself, one level above the out directory.
		entries.put("../escape.txt", "x".getBytes());
		File zip = new File(dir, "bad.zip");
		FileUtilities.saveZipFile(zip, entries);
		assertThrows(WrappedException.class, () -> FileUtilities.extractZipFile(zip, new File(dir, "out")));
		// Nothing was written outside out before the refusal.
		assertFalse(new File(dir, "escape.txt").exists());
	}

	@Test
	void getFilesFiltersByExtensionAndRecurses() throws Exception {
		new File(dir, "sub/deeper").mkdirs();
		for (String name : new String[] {"a.txt", "b.log", "sub/c.txt", "sub/deeper/d.txt"})
			FileUtilities.saveTextFile(new File(dir, name), name);

		// With false and true only the top level is listed, and the sub directory appears next to
		// a.txt.
		List<File> top = FileUtilities.getFiles(dir, new GenericFileFilter("txt", "Text"), false, true);
		assertEquals(List.of("a.txt", "sub"), top.stream().map(File::getName).sorted().toList());
		// The two-argument form recurses and returns only matching files.
		List<File> all = FileUtilities.getFiles(dir, new GenericFileFilter("txt", "Text"));
		assertEquals(List.of("a.txt", "c.txt", "d.txt"), all.stream().map(File::getName).sorted().toList());
		assertEquals(4, FileUtilities.getFiles(dir, new GenericFileFilter()).size());
		// A null filter with true and true returns every file and both directories.
		List<File> withDirs = FileUtilities.getFiles(dir, null, true, true);
		assertEquals(List.of("a.txt", "b.log", "c.txt", "d.txt", "deeper", "sub"), withDirs.stream().map(File::getName).sorted().toList());
	}

	/** Prints HOME as OSUtilities reads it from the environment. */
	public static class PrintHome {
		public static void main(String[] args) throws Exception {
			// print rather than println, so the output is exactly the value.
			System.out.print(OSUtilities.getWinEnvVariable("HOME"));
		}
	}

	@Test
	void anEnvironmentValueOfSeveralLinesIsPassedOver() throws Exception {
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), PrintHome.class.getName());
		// A value spanning two lines in the child's environment must not disturb the HOME lookup.
		builder.environment().put("PELRAVIO_LINES", "one\ntwo");
		Process process = builder.start();
		assertEquals(System.getenv("HOME"), new String(process.getInputStream().readAllBytes()));
	}

	@Test
	void commandsAndStreams() throws Exception {
		// The output keeps echo's trailing newline.
		assertEquals("hello world\n", OSUtilities.runCommand("echo hello world"));
		assertEquals("OSUtilities.UnableToExecuteCommand",
				assertThrows(WrappedException.class, () -> OSUtilities.runCommand("no-such-command-here")).getErrorKey());
		assertEquals(System.getenv("HOME"), OSUtilities.getWinEnvVariable("HOME"));
		File noisy = new File(dir, "noisy.sh");
		// The script writes 300000 bytes to stderr before printing done, which can fill a pipe;
		// runCommand must read both streams or the script blocks, and the 20 s preemptive timeout
		// turns a hang into a failure.
		Files.writeString(noisy.toPath(), "#!/bin/sh\nhead -c 300000 /dev/zero >&2\necho done\n");
		noisy.setExecutable(true);
		assertEquals("done\n", assertTimeoutPreemptively(Duration.ofSeconds(20), () -> OSUtilities.runCommand(noisy.getPath())));

		byte[] data = new byte[3000];
		// Setting the last byte exposes a lost tail; 3000 bytes through a 1024-byte buffer take
		// reads of 1024, 1024 and 952, and copy returns the total.
		data[2999] = 7;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(3000, IOUtilities.copy(new ByteArrayInputStream(data), out, 1024));
		assertArrayEquals(data, out.toByteArray());
	}
}
