/*
 * Checks that MainLauncher runs the main method of the class named by the first argument and
 * passes it only the remaining arguments.
 */
package org.pelravio.launch;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class MainLauncherTest {

	public static class Target {
		static String[] received;

		public static void main(String[] args) {
			received = args;
		}
	}

	@Test
	void runsTheNamedMainWithTheRemainingArguments() {
		MainLauncher.main(new String[] {Target.class.getName(), "x", "y"});
		assertArrayEquals(new String[] {"x", "y"}, Target.received);
	}
}
