package com.lanronia.repository;

import java.io.FileReader;

/**
 * Interface that is used by the repository to get DDL and DML scripts for database updates
 */
public interface IRepositorySetup {
	
	/**
	 * Checks if the database setup needs updating
	 * 
	 * @return true if this is an update
	 */
	boolean needsUpdate();
	
	/**
	 * DDL initializes or updates the database.
	 * 
	 * @return reader that will read DDL creating/updating repository database
	 */
	FileReader getInstallScript();
	
	/**
	 * @return reader for the uninstall script
	 */
	FileReader getUninstallScript();
}
