/*
 * Runs the example product in Equinox as a separate process while a local listener holds port
 * 9001, and answers the port dialog with scripted xdotool key presses. A port typed in the dialog
 * must be used and stored for the next start. Cancelling must fail the start with nothing stored.
 * The command-line product must use the database of its parent workspace, and must fail rather
 * than wait when that database or a free port is missing.
 */
package com.lanronia.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Jobs 6 and 7, under a display: the port already in use, and the command-line instance. */
public class PortAndCommandLineTest {
	private static final String COMMAND_LINE = "com.lanronia.repository.example.commandline";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aTakenPortIsReplacedThroughTheDialogAndKept() throws Exception {
		File workspace = tmp.newFolder();
		// Holding 9001 makes the repository report the port in use and open the dialog.
		try (ServerSocket taken = takePort(9001)) {
			// Started before the example so xdotool is already waiting. ctrl+a selects the field's
			// text so the typed 9123 replaces 9001.
			Process user = answerDialog("ctrl+a", "9", "1", "2", "3", "Return");
			String output = Install.runExample(workspace, "on the new port");
			user.destroy();
			assertTrue(output, output.contains("Port already in use: 9001"));
			assertTrue(output, output.contains("connected to jdbc:hsqldb:hsql://localhost:9123/wendego"));
			assertEquals(List.of("on the new port"), Install.rows(output));

			String again = Install.runExample(workspace, "again");
			// The second run reads 9123 from the workspace preferences and never tries 9001, so no
			// dialog opens.
			assertTrue(again, again.contains("Port loaded from preferences: 9123"));
			assertFalse(again, again.contains("Port already in use"));
			assertEquals(List.of("on the new port", "again"), Install.rows(again));

			// Escape cancels the dialog, and in a fresh workspace the start then fails with no row
			// stored.
			user = answerDialog("Escape");
			String cancelled = Install.runExample(tmp.newFolder(), "never stored");
			user.destroy();
			assertTrue(cancelled, cancelled.contains("java.lang.Exception: The database server could not be started."));
			assertEquals(List.of(), Install.rows(cancelled));
		}
	}

	@Test
	public void commandLineInstanceUsesTheDatabaseOfTheParentWorkspace() throws Exception {
		File workspace = tmp.newFolder();
		Install.runExample(workspace, "from the workspace");
		// The child folder is the data location of the command-line instance, and its database is
		// looked up in the parent workspace.
		String output = Install.launch(List.of(), COMMAND_LINE, new File(workspace, "child"), "from the command line");
		assertTrue(output, output.contains("Using the database from the parent workspace: " + workspace));
		assertEquals(List.of("from the workspace", "from the command line"), Install.rows(output));
	}

	@Test
	public void commandLineInstanceEndsInAnErrorWithoutDatabaseOrPort() throws Exception {
		File workspace = tmp.newFolder();
		String missing = Install.launch(List.of(), COMMAND_LINE, new File(workspace, "child"), "x");
		assertTrue(missing, missing.contains("Database file not found for the command line instance: "
				+ new File(workspace, Install.DATABASE)));
		// The command-line instance must not copy the master database the way a workspace start
		// does.
		assertFalse(new File(workspace, Install.DATABASE).exists());

		Install.seedDatabase(workspace = tmp.newFolder());
		try (ServerSocket taken = takePort(9001)) {
			// A dialog would wait for an answer that never comes, and the run would not end.
			String busy = Install.launch(List.of(), COMMAND_LINE, new File(workspace, "child"), "x");
			assertTrue(busy, busy.contains("Port already in use: 9001"));
			assertTrue(busy, busy.contains("java.lang.Exception: The database server could not be started."));
		}
	}

	/** Holds the port with a listener that accepts each connection and closes it. */
	private static ServerSocket takePort(int port) throws IOException {
		// The listener accepts and closes each connection, so a probe finds the port open rather
		// than refused.
		ServerSocket socket = new ServerSocket(port);
		Thread listener = new Thread(() -> {
			while (true) {
				try {
					socket.accept().close();
				} catch (IOException e) {
					// accept throws once try-with-resources closes the socket, which ends this
					// daemon thread.
					return;
				}
			}
		});
		listener.setDaemon(true);
		listener.start();
		return socket;
	}

	/** Waits for the port dialog and presses the keys in it, as a user would. */
	private static Process answerDialog(String... keys) throws IOException {
		// --sync blocks the search until a visible window titled with the dialog message exists.
		// sleep 1 then waits before focusing that window and sending the keys.
		List<String> command = new ArrayList<>(List.of("xdotool", "search", "--sync", "--onlyvisible", "--name",
				Messages.RepositoryPortDialog_PortAlreadyInUse, "sleep", "1", "windowfocus", "--sync", "key"));
		command.addAll(List.of(keys));
		return new ProcessBuilder(command).inheritIO().start();
	}
}
