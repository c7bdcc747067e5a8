/*
 * Runs inside Equinox as the application. It configures log4j, starts the repository singleton and
 * creates a one-column table if needed. It then inserts each program argument as a row, skipping
 * -masterdb and the value after it, and prints every stored row. The repository is stopped once
 * the connection work ends, even when that work fails.
 */
package com.lanronia.repository.example;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.log4j.BasicConfigurator;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

import com.lanronia.repository.Repository;

/**
 * Plays the calling application: starts the repository, stores each program argument as a row
 * (the -masterdb argument and its value are the repository's), prints every row and stops it.
 */
public class ExampleApplication implements IApplication {
	@Override
	public Object start(IApplicationContext context) throws Exception {
		BasicConfigurator.configure();
		String[] args = (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
		Repository repository = Repository.getInstance();
		repository.start();
		System.out.println("connected to " + repository.getConnectionInfo().getUrl());
		try (Connection conn = repository.getConnection()) {
			conn.createStatement().execute("CREATE TABLE IF NOT EXISTS example_row (val VARCHAR(200))");
			PreparedStatement insert = conn.prepareStatement("INSERT INTO example_row VALUES (?)");
			for (int i = 0; i < args.length; i++) {
				// Matched without regard to case. The i++ skips the value that follows, so
				// "-masterdb x" stores nothing, and a trailing -masterdb simply ends the loop.
				if (args[i].equalsIgnoreCase("-masterdb")) {
					i++;
				} else {
					insert.setString(1, args[i]);
					insert.executeUpdate();
				}
			}
			Statement select = conn.createStatement();
			ResultSet rows = select.executeQuery("SELECT val FROM example_row");
			while (rows.next()) {
				// Tests pick rows out of the output by this "row: " prefix through Install.rows,
				// so changing it breaks them.
				System.out.println("row: " + rows.getString(1));
			}
		} finally {
			// Try-with-resources closes the connection before this finally runs, so the server is
			// stopped with no client of this run still open.
			repository.stop();
		}
		return EXIT_OK;
	}

	@Override
	public void stop() {
	}
}
