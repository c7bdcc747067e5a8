/*
 * Base for repository setups that have no uninstall script; subclasses supply the install script
 * and update check.
 */
package com.lanronia.repository;

import java.io.FileReader;

public abstract class AbstractRepositorySetup implements IRepositorySetup {
	@Override
	public FileReader getUninstallScript() {
		return null;
	}
	
	@Override
	public abstract FileReader getInstallScript();
	
	@Override
	public abstract boolean needsUpdate();
}
