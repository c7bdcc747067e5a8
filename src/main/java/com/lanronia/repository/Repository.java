/*
 * Starts, probes and stops a separate HSQLDB server process whose database lives in a versioned
 * folder under the workspace. start() finds the database folder and uses a LockFile in it so that
 * only one process launches a server. It copies a master script in when none exists, launches the
 * server JVM with a built classpath, waits for the lock to be released, then confirms the server
 * by opening a JDBC connection through isRunning(). If the server exits with the address-in-use
 * code, ConnectionInfo is asked for a new port, which is stored, and start() runs again. The
 * singleton's connectionInfo, loaded from preferences at construction, and the cached dbFolder are
 * shared by every call.
 */
package com.lanronia.repository;

import com.lanronia.repository.server.HsqldbServer;
import com.lanronia.repository.server.LockFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Version;

import util.Log4jOutputStream;

/**
 * The application's main repository controller
 * 
 */
public final class Repository {
	private static final Logger LOG = Logger.getLogger(Repository.class);

	/**
	 * Attribute of each extension's configuration element that createExecutableExtension
	 * instantiates in getRepoSetups.
	 */
	private static final String ATT_CLASS = "class"; //$NON-NLS-1$
	private static final String DEFAULT_DB_NAME = "default";

	/**
	 * Script name inside the database folder; whether it exists decides if the master database is
	 * copied in.
	 */
	private static final String DEFAULT_DB_FILENAME = "default.script";

	/**
	 * Classpath resource of the bundled master script, used only when neither the -masterdb
	 * argument nor the masterdb property names an existing file.
	 */
	private static final String MASTER_DB_FILENAME = "master/database/default.script";

	/**
	 * Application id matched in isCommandLineInstance. In command-line mode the database sits one
	 * level above the workspace, and a missing script is an error rather than a copy.
	 */
	private static final String COMMANDLINE_APPLICATION = "com.lanronia.change.rcp.CommandLineApplication";
	/**
	 * The singleton member of this class; the sole
	 * instance.
	 */
	private static final Repository INSTANCE = new Repository();

	/**
	 * Return the sole instance of this singleton
	 *
	 * @return the sole instance of <code>Repository</code>
	 */
	public static Repository getInstance(){
		return INSTANCE;
	}

	// member variables
	private ConnectionInfo connectionInfo = new ConnectionInfo();

	/**
	 * Set once newPort fails. From then on an address-in-use exit goes straight to the error path,
	 * and no code in this class clears it.
	 */
	private boolean newPortRetrieveFailed;

	/**
	 * Set by start(File) and returned first by getDatabaseFolder, so the retrying start() and
	 * later path lookups reuse the same folder.
	 */
	private File dbFolder;

	public ConnectionInfo getConnectionInfo(){
		// Each check opens a probe connection, so this succeeds only while the server accepts JDBC
		// connections.
		if(isRunning()){
			return connectionInfo;
		}
		throw new IllegalStateException(Messages.Repository_ConnectionInfoNotAvailableRepositoryIsNotStartedYet);
	}

	public synchronized ConnectionInfo start(){
		File dbFolder = null;

		try{
			// Any failure resolving or creating the folder is logged and rethrown unchecked.
			dbFolder = getDatabaseFolder();
		}catch(Exception e){
			LOG.error(e.getLocalizedMessage(),e);
			throw new RuntimeException(e);
		}
		ConnectionInfo info = null;
		if(dbFolder != null){
			info = start(dbFolder);
		}
		return info;
	}

	public synchronized ConnectionInfo start(File dbFolder){
		this.dbFolder = dbFolder;
		Process prc = null;
		LockFile lockFile = null;
		//check to see if we are already running 
		try{
			lockFile = LockFile.getDefault(dbFolder);
			// locked starts false, so the body runs before the first lock(true) attempt. The loop
			// waits while another process holds the lock and returns early if a server became
			// reachable meanwhile, so no second server is launched.
			for(boolean locked = false; !locked; locked = lockFile.lock(true)){
				while(lockFile.isLocked()){
					try{
						Thread.sleep(100);
					}catch(InterruptedException e){
					}
				}
				if(isRunning()){
					return connectionInfo;
				}
			}
			// Built only for the debug log. The exec below uses the array form, so each path
			// reaches the process as one argument without these quotes.
			String cmd = String.format("\"%s\" -cp %s com.lanronia.repository.server.HsqldbServer -file \"%s\" -port %d",RepoProcessUtil.getJavaExecPath(),getCP(),getDatabaseFilePath().getPath(),connectionInfo.getPort());
			String[] commands = new String[]{
					RepoProcessUtil.getJavaExecPath(),"-cp",getCP(),"com.lanronia.repository.server.HsqldbServer","-file",getDatabaseFilePath().getPath(),"-port",Integer.toString(connectionInfo.getPort())
			};
			if(LOG.isDebugEnabled()){ 
				LOG.debug("Create new db process with: "+cmd); //$NON-NLS-1$
			}
			prc = Runtime.getRuntime().exec(commands);
			// Pauses this side's hold on the lock file before waiting; finally repeats the call on
			// every exit path.
			lockFile.pause();
			//wait until the server process releases the lock
			if(LOG.isDebugEnabled()){
				LOG.debug("Waiting for database startup.(until the lock is released)"); //$NON-NLS-1$
			}
			// Polls every 100 ms with no timeout, and interrupts are ignored, so a server that
			// never releases the lock blocks this thread.
			while(lockFile.isLocked()){
				try{
					Thread.sleep(100);
				}catch(InterruptedException e){
				}
			}
			//make sure the background process really accepts connections
			if(LOG.isDebugEnabled()){
				LOG.debug("Waiting for database 'started'(the lock is released), making sure that is running"); //$NON-NLS-1$
			}

			// A released lock alone is not proof. When no connection succeeds, waitFor blocks
			// until the server process exits so its exit code can be read.
			if(!isRunning()){
				//try getting a new port
				int exitValue = prc.waitFor();
				if(exitValue == HsqldbServer.EXIT_CODE_ADDRESS_IN_USE){
					LOG.error(Messages.bind(Messages.Repository_PortAllreadyInUse,connectionInfo.getPort()));
					// newPort receives false in command-line mode and true otherwise. When no new
					// port is obtained, the flag is set and execution falls through to the error
					// below.
					if(!newPortRetrieveFailed&&connectionInfo.newPort(!isCommandLineInstance())){
						if(LOG.isDebugEnabled()){ 
							LOG.debug("Got the new port trying again with the new port: "+connectionInfo.getPort()); //$NON-NLS-1$
						}
						connectionInfo.storeToPreference();
						// The recursive call reuses the cached dbFolder and its new port. This
						// frame's finally still runs after it returns.
						return start();
					}else newPortRetrieveFailed = true;
				}
				// The server's captured output goes into the exception message so the startup
				// failure can be diagnosed from the log.
				String msg = Messages.bind(Messages.Repository_13,RepoProcessUtil.getProcessOutput(prc));
				if(LOG.isDebugEnabled()){ 
					LOG.debug(msg);
				}
				throw new Exception(msg);
			}
			if(LOG.isDebugEnabled()){ 
				LOG.debug("Database started successfully"); //$NON-NLS-1$
			}
			// Only setups that reported needsUpdate are passed on.
			addRepositoryExtensions(getRepoSetups());
		}catch(Exception e){
			LOG.error(e.getLocalizedMessage(),e);
			throw new RuntimeException(e);
		}
		finally{
			if(lockFile!=null)
				lockFile.pause();
		}
		return connectionInfo;
	}

	/**
	 * Loads the connection info from the preference store.
	 * 
	 */
	private Repository() {
		// Runs while INSTANCE is initialised. If nothing is loaded, connectionInfo keeps its own
		// default port and credentials.
		boolean loaded = connectionInfo.loadFromPreferences();
		if(loaded&&LOG.isDebugEnabled()){
			LOG.debug("Port loaded from preferences: "+connectionInfo.getPort());
		}
	}

	//returns a File pointing to the location given via the -masterdb argument
    //or the masterdb system property, falling back to the bundled master database
    private File getMasterDatabaseFilePath(File repositoryFolder) throws IOException {
    	File masterDBFilePath = null;
    	
    	String[] args = Platform.getCommandLineArgs();
    	
    	if(args != null){
    		String masterdb = null;
    		
    		// Stops one before the end, so a trailing "-masterdb" with no value is ignored. The
    		// match ignores case and the first occurrence wins.
    		for(int i = 0; i < args.length-1; i++){
    			if(args[i].equalsIgnoreCase("-masterdb")){ 
    				masterdb = args[i+1];
    				LOG.info(Messages.bind(Messages.Repository_FoundMasterdbArgument, masterdb));
    				break;
    			}
    		}
    		
    		if(masterdb != null){
    			masterDBFilePath = new File(masterdb);
    			// A path that does not exist is logged and dropped, so lookup falls through to the
    			// system property and then to the bundled copy.
    			if(!masterDBFilePath.exists()){
    				LOG.error(Messages.bind(Messages.Repository_UserSpecifiedMasterDBPathDoesNotExist, masterDBFilePath.toString()));
    				masterDBFilePath = null;
    			}
    		}
    	}
    	
    	if(masterDBFilePath == null){
    		String masterdb = System.getProperty("masterdb");
    		
    		if(masterdb != null){
    			LOG.info("Found masterdb system property: " + masterdb);
    			
    			masterDBFilePath = new File(masterdb);
    			if(!masterDBFilePath.exists()){
    				LOG.error(Messages.bind(Messages.Repository_UserSpecifiedMasterDBPathDoesNotExist, masterDBFilePath.toString()));
    				masterDBFilePath = null;
    			}
    		}
    	}
    	
    	if(masterDBFilePath == null){
    		LOG.info(Messages.Repository_UsingDefaultRepository);
    		URL masterDBURL = this.getClass().getResource("/" + MASTER_DB_FILENAME); //$NON-NLS-1$
    		// FileLocator.toFileURL turns the bundle resource URL into a file URL that a File can
    		// be built from.
    		masterDBFilePath = new File(FileLocator.toFileURL(masterDBURL).getFile());
    	}
    	
    	return masterDBFilePath;
    }

	private File getDatabaseFilePath() throws CoreException,IOException{
		File databaseFilePath = null;
		File dbFolder = getDatabaseFolder();
		
		// Example: folder ws/.repository/database_2.1.0 gives
		// ws/.repository/database_2.1.0/default.script.
		databaseFilePath = new File(dbFolder.getPath() + "/" + DEFAULT_DB_FILENAME);   //$NON-NLS-1$
		
		if(!databaseFilePath.exists()){
			if(isCommandLineInstance()){
				if(LOG.isDebugEnabled()) LOG.debug("Database file not found for comandline repo startup:"+databaseFilePath.getPath()); //$NON-NLS-1$
				throw new RuntimeException(Messages.bind(Messages.Repository_14,databaseFilePath.getPath()));
			}else {
				File masterDatabase = getMasterDatabaseFilePath(dbFolder);
				
				LOG.info(Messages.Repository_CopyingMasterDatabaseIntoWorkspace);
				copy(masterDatabase, databaseFilePath);
			
				// copy logs its own errors and deletes a partial target instead of throwing, so
				// the file's existence is the only success signal here.
				if(!databaseFilePath.exists()){
					throw new RuntimeException(Messages.bind(Messages.Repository_UnableToCopyMasterDatabase, masterDatabase.getPath(), dbFolder.getPath()));
				}
			}
		} else {
			LOG.info(Messages.Repository_MasterDatabaseAlreadyPresentInWorkspace);
		}

		return databaseFilePath;
	}
	private File getDatabaseFolder() throws CoreException,IOException {
		if(this.dbFolder != null) return this.dbFolder;
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		File repositoryDir = root.getLocation().toFile();
		
		if(isCommandLineInstance()){
			// A command-line instance shares the .repository folder of the parent workspace
			// instead of making its own.
			repositoryDir = repositoryDir.getParentFile(); //One level up from the workspace
			LOG.info(Messages.bind(Messages.Repository_UsingTheDatabaseFromTheParentWorkspace,repositoryDir.getPath()));
			if(LOG.isDebugEnabled()){
				LOG.debug("Repository dir: "+repositoryDir.getPath().toString()); //$NON-NLS-1$
				LOG.debug("Atucal workspace: "+root.getLocation().toString()); //$NON-NLS-1$
			}
		}

		repositoryDir = new File(repositoryDir.getPath()+"/.repository"); //$NON-NLS-1$
		
		// mkdir creates only the last level, so the parent directory must already exist.
		if(!repositoryDir.exists() && !repositoryDir.mkdir()){
			throw new IOException(Messages.Repository_RepoCreationFailed);
		}

		// Example: plugin version 2.1.0 with any qualifier gives database_2.1.0, so builds
		// differing only in qualifier share one database.
		File databaseFolderPath = new File(repositoryDir.getPath() + "/database_" + getVersionPostfix()); //$NON-NLS-1$

		if(!databaseFolderPath.exists() && !databaseFolderPath.mkdir()){
			throw new IOException(Messages.Repository_RepoCreationFailed);
		}

		return databaseFolderPath;
	}

	private String getCP() throws IOException{
		String localClasspath = RepoProcessUtil.getClassDirectory("com.lanronia.repository",HsqldbServer.class); //$NON-NLS-1$
		RepoProcessUtil.getClassDirectory("com.lanronia.repository",LockFile.class); //$NON-NLS-1$
		RepoProcessUtil.getClassDirectory("com.lanronia.repository",LockFile.LockUpdater.class); //$NON-NLS-1$
		RepoProcessUtil.getClassDirectory("com.lanronia.repository",ConnectionInfo.class); //$NON-NLS-1$
		String hsqldbJar = RepoProcessUtil.getJarPath("org.hsqldb","/lib/hsqldb.jar"); //$NON-NLS-1$ //$NON-NLS-2$
		String log4jJar = RepoProcessUtil.getJarPath("org.apache.log4j","/"); //$NON-NLS-1$ //$NON-NLS-2$
		String log4jOutputStreamClassPath = RepoProcessUtil.getClassDirectory("org.apache.log4j", Log4jOutputStream.class);
		
		// The server JVM's classpath is the repository class directory, the HSQLDB jar, the log4j
		// bundle and the Log4jOutputStream directory.
		return RepoProcessUtil.concatClassPath(localClasspath,hsqldbJar,log4jJar,log4jOutputStreamClassPath);
	}

	private static void copy(File source, File dest) throws IOException {
		FileChannel in = null;
		FileChannel out = null;
		try {
			if(!source.isFile()){
				throw new IOException(Messages.bind(Messages.Repository_SourceFilePathDoesNotReferenceAFile, source.getAbsolutePath()));
			}
			if(!source.exists()){
				throw new FileNotFoundException(Messages.bind(Messages.Repository_SourceFileDoesNotExist, source.getAbsolutePath()));
			}
			
			try{
				// The target is created before the channels open, so a failure after this point
				// leaves a file that the catch must delete.
				dest.createNewFile();
				in = new FileInputStream(source).getChannel();
				out = new FileOutputStream(dest).getChannel();
				// One transferTo may move fewer bytes than requested, so a short count is treated
				// as a failed copy.
				long size = in.transferTo(0, in.size(), out);

				if (size != in.size()){
					LOG.error(Messages.Repository_RepositoryFileCopyIncomplete); 
					throw new RuntimeException(Messages.Repository_RepositoryFileCopyIncomplete);
				}
				in.close();
				in = null;
				// force(true) flushes content and metadata to disk before closing, so the server
				// never reads a partly written script.
				out.force(true);
				out.close();
				out = null;
			}catch(Exception e){
				LOG.error(e.getLocalizedMessage(),e);
				// A failed or short copy leaves no target, as the caller judges success by its existence.
				if (out != null){
					out.close();
					out = null;
				}
				dest.delete();
			}
		} finally {
			// Closes channels left open when an exception escapes outside the inner catch.
			if (in != null){ 
				in.close();
			}
			if (out != null){
				out.close();
			}
		}
	}
	/**
	 * Logs a warning for every null repository setup.
	 *  
	 */
	private void addRepositoryExtensions(ArrayList<IRepositorySetup> repoSetups) {
		for(IRepositorySetup repoSetup: repoSetups){
			if(repoSetup==null) LOG.warn(Messages.Repository_FoundNullRepositorySetup);
		}
	}
	/***
	 * Return all the set up extensions that need an update.
	 * @return
	 */
	private ArrayList<IRepositorySetup> getRepoSetups(){
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		// Each configuration element of each extension is instantiated separately. A CoreException
		// is logged and that element skipped, so one bad contribution does not stop the others.
		IExtensionPoint extensionPoint = registry.getExtensionPoint("com.lanronia.repository.RepositorySetup"); //$NON-NLS-1$

		/* obtain list of elements defined for extension point*/
		IExtension[] extensions = extensionPoint.getExtensions();
		// Sized by the number of extensions, not elements, so this is only a capacity hint.
		ArrayList<IRepositorySetup> repoSetups = new ArrayList<IRepositorySetup>(extensions.length);
		for (IExtension extension : extensions){
			for (IConfigurationElement element: extension.getConfigurationElements()){
				try {
					IRepositorySetup repoSetup = (IRepositorySetup) element.createExecutableExtension(ATT_CLASS);
					if(repoSetup==null) {
						LOG.warn(Messages.Repository_FoundNullRepositorySetup);
					}else if(repoSetup.needsUpdate()){
						repoSetups.add(repoSetup);
					}
				} catch (CoreException e) {
					LOG.warn(e.toString(),e);
				}
			}
		}
		return repoSetups;
	}
	/**
	 * checkRunning to see if the repository is running 
	 * 
	 * @return
	 */
	public boolean isRunning(){
		try{
			if(LOG.isDebugEnabled()){
				LOG.debug("checkRunng: Trying to get connection from the db "); //$NON-NLS-1$
			}
			// A successful connection is the whole test; any exception, including a refused
			// connection, means not running.
			final Connection conn = getConnection();
			
			if(LOG.isDebugEnabled()){
				LOG.debug("checkRunng: connection created, database is running"); //$NON-NLS-1$
			}
			//close the probe connection after a delay
			new Thread(){
				@Override
				public void run(){
					try{
						Thread.sleep(25000);
						conn.close();
					}catch(SQLException | InterruptedException e){
					}
				}
			}.start();
			return true;
		}catch(Exception e){
			if(LOG.isDebugEnabled()){
				LOG.debug("checkRunning: database is not running"+e.getLocalizedMessage()); //$NON-NLS-1$
			}
		}
		return false;
	}

	/**
	 * Get a new database connection.  The caller is responsible for closing it.
	 *
	 * @return
	 * @throws SQLException
	 */
	public Connection getConnection() throws SQLException{ 
		try{
			// Loads the HSQLDB driver class so DriverManager can find it. A missing driver
			// surfaces as an SQLException.
			Class.forName("org.hsqldb.jdbcDriver"); //$NON-NLS-1$
			// URL, user and password all come from connectionInfo, so after a port change new
			// connections go to the new port.
			return DriverManager.getConnection(connectionInfo.getUrl(),connectionInfo.getUser(),connectionInfo.getPassword());
		}catch(ClassNotFoundException e){
			throw new SQLException(e.getLocalizedMessage());
		}
	}
	/**
	 * The plugin version is used to distinguish among master copies of the repository
	 * 
	 */
	private String getVersionPostfix(){
		Version version  = RepositoryPlugin.getDefault().getVersion();
		// Major, minor and micro joined by dots, e.g. 3.0.1; the qualifier is left out.
		StringBuilder versionStr = new StringBuilder()
		.append(version.getMajor())
		.append(".") //$NON-NLS-1$
		.append(version.getMinor())
		.append(".") //$NON-NLS-1$
		.append(version.getMicro());
		return versionStr.toString();
	}
	/**
	 * Is this this instance running from the command line.
	 * 
	 * @return
	 */
	public static boolean isCommandLineInstance(){
		// Compares the running product's application id, ignoring case.
		return COMMANDLINE_APPLICATION.equalsIgnoreCase(InternalPlatform.getDefault().getProduct().getApplication());
	}
	/**
	 * Stop repository
	 */
	public void stop(){
		LOG.debug("STOP REPO");
		Connection con = null;
		Statement statement = null;
		try {
			con = getConnection();
			statement = con.createStatement();
			// CHECKPOINT writes the database state to its files before SHUTDOWN stops the server
			// process.
			statement.executeUpdate("CHECKPOINT");
			statement.executeUpdate("SHUTDOWN");
		} catch (SQLException e) {
			// Every failure, including an unreachable server, is only logged at debug level, so
			// stop never throws.
			LOG.debug("SQLEXCEPTION ", e);
		} catch (Throwable e) {
			LOG.debug("STOP REPO ", e);
		} finally {
			try {
				// Closes the statement before its connection. Either may still be null when
				// getConnection or createStatement failed.
				if (statement != null) {
					statement.close();
				}
				if (con != null) {
					con.close();
				}
			} catch (SQLException e) {
				LOG.debug("STOP REPO ", e);
			}
		}
	}
	
}
