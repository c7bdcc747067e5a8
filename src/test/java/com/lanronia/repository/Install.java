package com.lanronia.repository;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Starts the Equinox install that the build lays out in target/eclipse, and HsqldbServer with the
 * classpath that getCP() builds from it, each in a JVM of its own.
 */
final class Install {
	static final File PLUGINS = new File("target/eclipse/plugins").getAbsoluteFile();
	static final Path MASTER = new File("src/main/resources/master/database/default.script").toPath();
	static final String PRODUCT = "com.lanronia.repository.example.product";
	static final String DATABASE = ".repository/database_1.0.0/default.script";

	static String runExample(File data, String... args) throws Exception {
		return launch(List.of(), PRODUCT, data, args);
	}

	/** Runs the example application under the given product and returns all it printed. */
	static String launch(List<String> vmArgs, String product, File data, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(RepoProcessUtil.getJavaExecPath()));
		command.addAll(vmArgs);
		command.addAll(List.of("-jar", new File(PLUGINS, "org.eclipse.equinox.launcher.jar").getPath(),
				"-data", data.getPath(), "-product", product, "-application",
				"com.lanronia.repository.example.application", "-consoleLog"));
		command.addAll(Arrays.asList(args));
		File out = File.createTempFile("example", ".out");
		out.deleteOnExit();
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
		assertTrue("the example did not end", process.waitFor(3, TimeUnit.MINUTES));
		return Files.readString(out.toPath());
	}

	/** Copies the bundled master database to where a workspace's first start would put it. */
	static File seedDatabase(File workspace) throws Exception {
		File database = new File(workspace, DATABASE);
		database.getParentFile().mkdirs();
		Files.copy(MASTER, database.toPath());
		return database;
	}

	/** Starts HsqldbServer with the given arguments and the classpath that Repository.start() gives it. */
	static Process server(String... args) throws Exception {
		String cp = String.join(File.pathSeparator, new File(PLUGINS, "com.lanronia.repository").getPath(),
				new File(PLUGINS, "org.hsqldb/lib/hsqldb.jar").getPath(), new File(PLUGINS, "org.apache.log4j").getPath());
		List<String> command = new ArrayList<>(List.of(RepoProcessUtil.getJavaExecPath(), "-cp", cp,
				"com.lanronia.repository.server.HsqldbServer"));
		command.addAll(Arrays.asList(args));
		return new ProcessBuilder(command).redirectErrorStream(true).start();
	}

	/** Waits until db-server.log beside the database says the server is online. */
	static void awaitStarted(File database) throws Exception {
		Path log = new File(database.getParentFile(), "db-server.log").toPath();
		for (int i = 0; i < 300 && count(log, "Database started.") == 0; i++) {
			Thread.sleep(100);
		}
		assertTrue("the server did not start", count(log, "Database started.") > 0);
	}

	static int count(Path file, String text) throws Exception {
		return file.toFile().exists() ? Files.readString(file).split(java.util.regex.Pattern.quote(text), -1).length - 1 : 0;
	}

	/** The rows the example printed, in order. */
	static List<String> rows(String output) {
		return output.lines().filter(l -> l.startsWith("row: ")).map(l -> l.substring(5)).collect(Collectors.toList());
	}

	private Install() {
	}
}
