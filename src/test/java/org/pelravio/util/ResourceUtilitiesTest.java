/*
 * Checks that ResourceUtilities reads strings, ints, properties and URLs from named bundles on the
 * test classpath, and that WrappedException builds its message from a bundle entry with its
 * argument filled in. A missing key gives a marker string or zero, while a missing bundle lets
 * MissingResourceException through.
 */
package org.pelravio.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.MissingResourceException;

import org.junit.jupiter.api.Test;
import org.pelravio.exceptions.WrappedException;

class ResourceUtilitiesTest {

	@Test
	void readsBundlesThroughTheCallersLoader() {
		assertEquals("localhost", ResourceUtilities.getResourceString("network", "DefaultSocketServerHost"));
		assertEquals(30, ResourceUtilities.getResourceInt("network", "GenericDataPacketHeaderLength"));
		assertEquals("Files", ResourceUtilities.getProperties("core").get("GenericFileFilter.DefaultDescription"));
		assertNotNull(ResourceUtilities.getResourceURL("injectableBeans.xml"));
	}

	@Test
	void missingKeysGiveTheMarkerOrZeroAndMissingBundlesThrow() {
		assertEquals("[RESOURCE NOT FOUND]", ResourceUtilities.getResourceString("network", "NoSuchKey"));
		// The key exists but holds a host name, not a number, so the expected 0 shows that an
		// unparsable value is reported as zero instead of throwing.
		assertEquals(0, ResourceUtilities.getResourceInt("network", "DefaultSocketServerHost"));
		assertThrows(MissingResourceException.class, () -> ResourceUtilities.getResourceString("noSuchBundle", "x"));
	}

	@Test
	void wrappedExceptionMessageComesFromItsBundleWithTheArgumentFilledIn() {
		WrappedException e = new WrappedException("OSUtilities.UnableToExecuteCommand", null, "ls $HOME");
		assertTrue(e.toString().startsWith("Unable to execute the command [ls $HOME]\n"), e.toString());
		// This constructor takes a bundle name and a key, and the whole message is checked: the
		// text followed by a newline and nothing more.
		WrappedException socket = new WrappedException("senvidErrorMessages", "SocketHandler.CannotSendMessage", null);
		assertEquals("Unable to send the message on the socket\n", socket.toString());
	}
}
