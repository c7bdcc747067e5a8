/*
 * Launches HsqldbServer as a separate process through Install.server on a temporary copy of the
 * master database script and checks it only from outside. Once the server is online, the lock file
 * must be gone and the log must report it online. The server must then stop by itself after its
 * last client leaves, exit with 0 and leave the data on disk. A second test covers the exit codes
 * for bad arguments, a missing file and a busy port.
 */
package com.lanronia.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 9: HsqldbServer in a JVM of its own, on a copy of the bundled master database. */
public class HsqldbServerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void servesWendegoThenStopsAfterTheLastClientAndKeepsTheData() throws Exception {
		File database = new File(tmp.getRoot(), "default.script");
		Files.copy(Install.MASTER, database.toPath());
		int port = freePort();
		Process server = Install.server("-file", database.getPath(), "-port", Integer.toString(port));
		Install.awaitStarted(database);
		try (Connection conn = DriverManager.getConnection("jdbc:hsqldb:hsql://localhost:" + port + "/wendego", "sa", "")) {
			conn.createStatement().execute("CREATE TABLE kept (val VARCHAR(20))");
			conn.createStatement().execute("INSERT INTO kept VALUES ('kept')");
		}
		// The idle clock starts when the only client disconnects, and the server must exit on its
		// own 15 to 35 seconds after this point.
		long left = System.currentTimeMillis();
		assertFalse("the lock is released once online", new File(tmp.getRoot(), "start-stop.lck").exists());
		String log = Files.readString(new File(tmp.getRoot(), "db-server.log").toPath());
		assertTrue(log, log.contains("HSQLDB server 2.7.3 is online on port " + port));

		assertTrue("the server did not stop by itself", server.waitFor(60, TimeUnit.SECONDS));
		long idle = System.currentTimeMillis() - left;
		assertTrue("stopped after " + idle + " ms", idle >= 15000 && idle <= 35000);
		assertEquals(0, server.exitValue());
		// Opens the files in process with an embedded file URL. The path drops the .script
		// extension because HSQLDB names a database by its base path.
		try (Connection conn = DriverManager.getConnection("jdbc:hsqldb:file:" + new File(tmp.getRoot(), "default"), "sa", "")) {
			ResultSet rows = conn.createStatement().executeQuery("SELECT val FROM kept");
			assertTrue(rows.next());
			assertEquals("kept", rows.getString(1));
			// Shuts the embedded database down so its files are released before TemporaryFolder
			// deletes the folder.
			conn.createStatement().execute("SHUTDOWN");
		}
	}

	@Test
	public void exitCodesForArgumentsFileAndPort() throws Exception {
		File database = new File(tmp.getRoot(), "default.script");
		Files.copy(Install.MASTER, database.toPath());
		// The server is expected to exit with 10 when -file is absent or names no file, and with
		// 20 when the port cannot be bound.
		assertEquals(10, exitValue(Install.server("-port", "9001")));
		assertEquals(10, exitValue(Install.server("-file", new File(tmp.getRoot(), "missing.script").getPath())));
		try (ServerSocket taken = new ServerSocket(0)) {
			assertEquals(20, exitValue(Install.server("-file", database.getPath(), "-port", Integer.toString(taken.getLocalPort()))));
		}
		try (ServerSocket taken = new ServerSocket(9001)) {
			// A non-numeric port falls back to 9001, so holding 9001 here makes that fallback fail
			// with 20.
			assertEquals("an unparsable port is 9001", 20, exitValue(Install.server("-file", database.getPath(), "-port", "port")));
		}
	}

	private static int exitValue(Process process) throws Exception {
		assertTrue(process.waitFor(30, TimeUnit.SECONDS));
		return process.exitValue();
	}

	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
