/*
 * Holds localized text for the repository, its HSQLDB server, the port dialog and the process
 * utilities as public static fields, which NLS fills from the messages bundle in this package when
 * the class is first loaded. NLS matches each field to the bundle key of the same name, so a field
 * and its key must be renamed together. Callers read the fields directly or pass them to NLS.bind
 * to substitute placeholders, as RepoProcessUtil does.
 */
package com.lanronia.repository;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Base name without extension; NLS resolves it to messages.properties and its locale variants
	 * in this package.
	 */
	private static final String BUNDLE_NAME = "com.lanronia.repository.messages"; //$NON-NLS-1$
	/**
	 * These texts are for the HSQLDB server's startup and shutdown reporting.
	 */
	public static String HsqldbServer_DatabaseDown;
	public static String HsqldbServer_DatabaseStarted;
	public static String HsqldbServer_QuietPeriodExceeded;
	public static String HsqldbServer_ShouttingDown;
	public static String HsqldbServer_StartingTheDatabase;
	public static String HsqldbServer_ExceptionWhileStartingTheDatabase;
	public static String HsqldbServer_PortAlreadyInUse;
	public static String HsqldbServer_ErrorOccurredWhileStartingTheDatabase;
	public static String Repository_13;
	public static String Repository_14;
	public static String Repository_FoundNullRepositorySetup;
	public static String Repository_RepoCreationFailed;
	public static String Repository_RepositoryFileCopyIncomplete;
	public static String Repository_SourceFileDoesNotExist;
	public static String Repository_SourceFilePathDoesNotReferenceAFile;
	public static String Repository_UnableToCopyMasterDatabase;
	public static String Repository_UnableToSetupRepository;
	public static String Repository_UnexpectedDatabaseFilePathExtension;
	public static String Repository_UserSpecifiedMasterDBPathDoesNotExist;
	public static String Repository_PortAllreadyInUse;
	public static String Repository_CopyingMasterDatabaseIntoWorkspace;
	public static String Repository_MasterDatabaseAlreadyPresentInWorkspace;
	public static String Repository_TryingToGetConnectionFromTheDb;
	public static String Repository_ConnectionCreatedDatabaseIsRunning;
	public static String Repository_DatabaseIsNotRunning;
	public static String Repository_ConnectionInfoNotAvailableRepositoryIsNotStartedYet;
	public static String Repository_CreatedNewDbProcessWith;
	public static String Repository_WaitingForDatabaseStartup;
	public static String Repository_WaitingForDatabaseStarted;
	public static String Repository_GotTheNewPort;
	public static String Repository_DatabaseStartedSuccessfully;
	public static String Repository_PortLoadedFromPreferences;
	public static String Repository_FoundMasterdbArgument;
	public static String Repository_FoundMasterdbSystemProperty;
	public static String Repository_UsingDefaultRepository;
	public static String Repository_DatabaseFileNotFoundForCommandLineRepoStartup;
	public static String Repository_UsingTheDatabaseFromTheParentWorkspace;
	public static String RepositoryPortDialog_PortAlreadyInUse;
	public static String RepositoryPortDialog_NewPort;
	/**
	 * RepoProcessUtil binds PluginNotFound with the plugin id, JarNotFoundInPlugin with the jar
	 * path and plugin id, and ClassNotFoundInPlugin with the class resource path and plugin id, so
	 * their placeholders must follow that order.
	 */
	public static String RepoProcessUtil_PluginNotFound;
	public static String RepoProcessUtil_JarNotFoundInPlugin;
	public static String RepoProcessUtil_ClassNotFoundInPlugin;
	/**
	 * Both are used by RepoProcessUtil.getProcessOutput as headings, each followed by a colon and
	 * newline, before the console and error output.
	 */
	public static String RepoProcessUtil_CONSOLE;
	public static String RepoProcessUtil_ERROR;
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private so the class only serves as a holder for its static message fields.
	 */
	private Messages() {
	}
}
