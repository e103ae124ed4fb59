/*
 * Checks that the watchdog writes the bundled log4j.properties into the working directory when the
 * file is missing, then applies the file again after it changes.
 */
package org.pelravio.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;

class LogConfigWatchDogTest {

	@Test
	void copiesTheConfigurationOutOfTheJarThenReloadsItWhenChanged() throws Exception {
		File file = new File("log4j.properties");
		// Deleting the file first forces the copy out of the classpath.
		file.delete();
		new LogConfigWatchDog(file.getName(), 100).start();

		String bundled = new String(getClass().getClassLoader().getResourceAsStream("log4j.properties").readAllBytes());
		long deadline = System.currentTimeMillis() + 10000;
		while (!(file.exists() && Files.readString(file.toPath()).equals(bundled)) && System.currentTimeMillis() < deadline)
			Thread.sleep(50);
		assertEquals(bundled, Files.readString(file.toPath()));

		Files.writeString(file.toPath(), bundled + "log4j.logger.watchdog.probe=DEBUG\n");
		// Pushing the modification time five seconds ahead makes the change visible even if the
		// write fell within the file system's timestamp resolution.
		file.setLastModified(file.lastModified() + 5000);
		// The probe logger has no level until the reloaded configuration gives it DEBUG.
		while (Logger.getLogger("watchdog.probe").getLevel() == null && System.currentTimeMillis() < deadline + 10000)
			Thread.sleep(50);
		assertTrue(Level.DEBUG.equals(Logger.getLogger("watchdog.probe").getLevel()));
	}
}
