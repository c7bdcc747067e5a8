package com.lanronia.repository.example;

import java.io.FileReader;

import com.lanronia.repository.AbstractRepositorySetup;

/**
 * The example's contribution to com.lanronia.repository.RepositorySetup: it has no script, so it
 * never needs an update.
 */
public class ExampleSetup extends AbstractRepositorySetup {
	@Override
	public FileReader getInstallScript() {
		return null;
	}

	@Override
	public boolean needsUpdate() {
		System.out.println("ExampleSetup asked needsUpdate()");
		return false;
	}
}
