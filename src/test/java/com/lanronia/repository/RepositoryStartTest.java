/*
 * Runs the example product in fresh temporary workspaces and reads what it prints. The first start
 * must copy the bundled master database into the workspace, and the second must reuse it. A
 * -masterdb argument or a masterdb system property must seed that copy, with the property used
 * when the argument names a missing file. A server already serving the workspace's database must
 * be reused.
 */
package com.lanronia.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Jobs 1 to 5 and 8: the example application started in Equinox on a fresh workspace. */
public class RepositoryStartTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void rowsComeBackAfterStopAndStartAndTheSetupIsAsked() throws Exception {
		File workspace = tmp.newFolder();
		String first = Install.runExample(workspace, "one", "two");
		assertTrue(first, first.contains("Using the bundled master database"));
		assertTrue(first, first.contains("Copying the master database into the workspace"));
		// 9001 is the port a fresh workspace is expected to get.
		assertTrue(first, first.contains("connected to jdbc:hsqldb:hsql://localhost:9001/wendego"));
		assertTrue(first, first.contains("ExampleSetup asked needsUpdate()"));
		assertEquals(List.of("one", "two"), Install.rows(first));
		assertTrue(new File(workspace, Install.DATABASE).isFile());

		String second = Install.runExample(workspace, "three");
		assertFalse(second, second.contains("Copying the master database"));
		assertEquals(List.of("one", "two", "three"), Install.rows(second));
	}

	@Test
	public void masterdbArgumentThenPropertyIsCopiedAndAMissingOneFallsBack() throws Exception {
		File master = tmp.newFile("master.script");
		// Appends a table with one row to the bundled script, so rows copied from this master show
		// up before the ones from the arguments.
		Files.writeString(master.toPath(), Files.readString(Install.MASTER)
				+ "CREATE MEMORY TABLE PUBLIC.EXAMPLE_ROW(VAL VARCHAR(200))\nSET SCHEMA PUBLIC\nINSERT INTO EXAMPLE_ROW VALUES('from master')\n");
		String given = Install.runExample(tmp.newFolder(), "-masterdb", master.getPath(), "given");
		assertEquals(List.of("from master", "given"), Install.rows(given));

		// Passing the property together with a missing argument path shows that the property path
		// is the one copied.
		String property = Install.launch(List.of("-Dmasterdb=" + master), Install.PRODUCT, tmp.newFolder(),
				"-masterdb", "/no/such/master.script", "given");
		assertTrue(property, property.contains("The master database path given does not exist: /no/such/master.script"));
		assertEquals(List.of("from master", "given"), Install.rows(property));

		String missing = Install.runExample(tmp.newFolder(), "-masterdb", "/no/such/master.script", "given");
		assertTrue(missing, missing.contains("Using the bundled master database"));
		assertEquals(List.of("given"), Install.rows(missing));
	}

	@Test
	public void aServerAlreadyServingTheWorkspaceIsReused() throws Exception {
		File workspace = tmp.newFolder();
		File database = Install.seedDatabase(workspace);
		Process server = Install.server("-file", database.getPath(), "-port", "9001");
		try {
			Install.awaitStarted(database);
			String output = Install.runExample(workspace, "reused");
			assertEquals(List.of("reused"), Install.rows(output));
			// Only the server started by the test logged this line, so the example connected to it
			// instead of launching its own.
			assertEquals(1, Install.count(new File(database.getParentFile(), "db-server.log").toPath(), "Starting the database"));
		} finally {
			// destroy stops the server even if an assertion failed, which frees 9001 for the other
			// tests.
			server.destroy();
		}
	}
}
