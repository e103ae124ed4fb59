/*
 * Checks NetworkUtilities and the Windows provider against what a Linux host reports under /proc
 * and /sys, and, where ip netns can be used, inside a network namespace of its own. Expected
 * values come from read, which trims a kernel file, and from dashedMac, which rewrites the eth0
 * address in the dashed form the utilities return. The namespace case starts the nested
 * InNamespace class in a child JVM through inNamespace and run, so only that child sees the
 * namespace's interfaces. The namespace is deleted before it is added and again in finally, so a
 * leftover one cannot make the add fail.
 */
package org.pelravio.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class NetworkUtilitiesTest {

	private static String read(String path) throws Exception {
		// Kernel files end in a newline, so trim makes "host\n" compare equal to "host".
		return Files.readString(Path.of(path)).trim();
	}

	private static String dashedMac() throws Exception {
		// For example, 02:42:ac:11:00:02 becomes 02-42-ac-11-00-02.
		return read("/sys/class/net/eth0/address").replace(':', '-');
	}

	@Test
	void hostNameMacAndIpAddressAreThisMachines() throws Exception {
		assertEquals(read("/proc/sys/kernel/hostname"), NetworkUtilities.getHostName());
		assertEquals(dashedMac(), NetworkUtilities.getNICMACAddress());

		// The returned string is resolved so that any textual form compares by address; it must
		// not be loopback and must belong to some local interface.
		InetAddress address = InetAddress.getByName(NetworkUtilities.getIPAddress());
		assertFalse(address.isLoopbackAddress());
		assertTrue(Collections.list(NetworkInterface.getNetworkInterfaces()).stream()
				.anyMatch(nic -> Collections.list(nic.getInetAddresses()).contains(address)));
	}

	@Test
	void mainPrintsTheHostNameAndEveryInterfaceWithItsAddresses() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush makes every print reach the buffer, and finally puts System.out back even if
		// main throws.
		System.setOut(new PrintStream(printed, true));
		try {
			NetworkUtilities.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String text = printed.toString();
		assertTrue(text.contains("Host Name = " + read("/proc/sys/kernel/hostname") + "\n"), text);
		// eth0 and lo are both expected to exist, and each of their addresses must be printed in
		// the form "= address (".
		for (String name : new String[] {"eth0", "lo"}) {
			assertTrue(text.contains("---> Name = " + name + "\n"), text);
			for (InetAddress address : Collections.list(NetworkInterface.getByName(name).getInetAddresses()))
				assertTrue(text.contains("= " + address.getHostAddress() + " ("), text);
		}
	}

	@Test
	void pingGivesWholeMillisecondsAndRefusesHostsThatAreNotOneToken() throws Exception {
		assertTrue(NetworkUtilities.getPingResponseTime("localhost") >= 0);
		// A host followed by extra options is answered with -1, as is a host that starts with a
		// dash.
		assertEquals(-1, NetworkUtilities.getPingResponseTime("127.0.0.1 -c 1"));
		assertEquals(-1, NetworkUtilities.getPingResponseTime("-c1"));
	}

	@Test
	void windowsProviderReadsIpconfigAndGatesItsCommandsByOs() throws Exception {
		Win32NetworkUtilitiesProvider windows = new Win32NetworkUtilitiesProvider();
		assertEquals(dashedMac().toUpperCase(), windows.getNICMACAddress());
		assertEquals(read("/proc/sys/kernel/hostname"), windows.getHostName());
		// This runs before os.name is changed, so the provider still sees the real system name.
		assertEquals(-1, windows.getPingResponseTime("localhost"));

		String osName = System.getProperty("os.name");
		try {
			// os.name is a JVM-wide property, so it is restored in finally for the tests that
			// follow.
			System.setProperty("os.name", "Windows 10");
			assertThrows(IllegalArgumentException.class, () -> windows.getPingResponseTime("-t"));
			assertThrows(IllegalArgumentException.class,
					() -> windows.changeLocalStaticIPAddress("127.0.0.9", "255.0.0.0\" & del", "127.0.0.1"));
		} finally {
			System.setProperty("os.name", osName);
		}
	}

	/** Run in a network namespace of the test's own: prints the MAC address, or changes the address. */
	public static class InNamespace {
		public static void main(String[] args) throws Exception {
			// With no arguments the child prints the MAC; otherwise args[0] is the address and
			// args[1] the mask, with a null gateway.
			if (args.length == 0)
				System.out.println("MAC=" + NetworkUtilities.getNICMACAddress());
			else
				NetworkUtilities.changeLocalStaticIPAddress(args[0], args[1], null);
		}
	}

	private static String run(String... command) throws Exception {
		// Stderr is merged into stdout and read to the end before waitFor, so the child cannot
		// stall on a full pipe and a failure shows all of its output.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(0, process.waitFor(), output);
		return output;
	}

	private static String inNamespace(String namespace, String... args) throws Exception {
		// The child uses the same java binary and class path as this JVM, run through ip netns
		// exec.
		List<String> command = new ArrayList<>(List.of("ip", "netns", "exec", namespace,
				System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), InNamespace.class.getName()));
		command.addAll(List.of(args));
		return run(command.toArray(new String[0]));
	}

	@Test
	void inANamespaceWithoutEth0TheMacIsNullAndWithOneTheAddressChanges() throws Exception {
		String namespace = "pelravio-test";
		// Its exit status is ignored because usually there is no namespace to delete.
		new ProcessBuilder("ip", "netns", "del", namespace).start().waitFor();
		// The test is skipped rather than failed when network namespaces are missing or the add
		// does not succeed.
		assumeTrue(new File("/proc/self/ns/net").exists() && new ProcessBuilder("ip", "netns", "add", namespace).start().waitFor() == 0,
				"ip netns needs root");
		try {
			// A fresh namespace has no eth0, so the child prints MAC=null.
			assertTrue(inNamespace(namespace).contains("MAC=null"));

			// The veth peer is named eth0 and placed in the namespace, giving the child an eth0 to
			// change.
			run("ip", "link", "add", "pv-pelravio", "type", "veth", "peer", "name", "eth0", "netns", namespace);
			// An address with a second token, "up", must leave eth0 unchanged, as the next line
			// checks.
			inNamespace(namespace, "198.51.100.8 up", "255.255.255.0");
			assertFalse(run("ip", "netns", "exec", namespace, "ip", "-4", "addr", "show", "eth0").contains("198.51.100.8"));
			inNamespace(namespace, "198.51.100.7", "255.255.255.0");
			assertTrue(run("ip", "netns", "exec", namespace, "ip", "-4", "addr", "show", "eth0").contains("inet 198.51.100.7/24"));
		} finally {
			run("ip", "netns", "del", namespace);
		}
	}
}
