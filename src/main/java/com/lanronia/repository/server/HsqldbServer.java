/*
 * Runs an HSQLDB server for the database file named by the -file argument, on the port from -port
 * or on the port ConnectionInfo holds by default, and stops it once no other session has been
 * connected for a quiet period. The constructor must run first: it sets up the log, the lock file
 * in the database file's directory and the connection settings. lifeCycle then calls start,
 * keepAlive and shutdown in that order. Start and shutdown each hold the shared lock only while
 * they run. Other sessions are counted by querying the server's own session table over JDBC.
 */
package com.lanronia.repository.server;

import com.lanronia.repository.ConnectionInfo;

import java.io.File;
import java.io.PrintStream;
import java.net.BindException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.hsqldb.Server;

import util.Log4jOutputStream;

public class HsqldbServer {
	private static final String PORT_ARGUMENT = "-port";
	private static final String FILE_ARGUMENT = "-file";
	public static final int EXIT_CODE_O = 1;
	public static final int EXIT_CODE_GENERIC_ERROR = 1;
	public static final int EXIT_CODE_INVALID_ARGUMENTS = 10;
	public static final int EXIT_CODE_DATABASE_FILE_NOT_FOUND = 10;
	public static final int EXIT_CODE_ADDRESS_IN_USE = 20;
	private final static int SERVER_ONLINE = 1;
	public static final int HEART_BEAT = 5000;
	/**
	 * 4 * 5000 = 20000 ms. keepAlive stops at the first heartbeat check where no other session has
	 * been seen for at least this long, which is usually the fourth check after the last one seen.
	 */
	private final static int QUIET_BUFFER = 4 * HEART_BEAT; // four heartbeats
	
	
	private Logger log;
	private File databaseFile;
	private LockFile lockFile;
	private ConnectionInfo connInfo;	

	public static final void main(String[] args){
		
		String databaseFileName = null;
		Integer databasePort = null;
				
		if(args!=null){
			// Retrieve the value for file parameter
			for (int i = 0; i < args.length; i++) {
				// The loop does not break, so the last -file wins. A flag in the last position has
				// no value and is ignored.
				if(FILE_ARGUMENT.equals(args[i]) && i<(args.length-1) ) {
					databaseFileName = args[i+1];
				}
			}
			// Retrieve the value for port parameter
			for (int i = 0; i < args.length; i++) {
				if(PORT_ARGUMENT.equals(args[i]) && i<(args.length-1) ) {
					String portStr = args[i+1];
					if(portStr!=null && portStr.trim().length()>0){
						try {
							// If the value cannot be parsed, databasePort stays null and the
							// constructor keeps the default port.
							databasePort = Integer.parseInt(portStr.trim());
						} catch (NumberFormatException e) {
							System.out.println("Ignoring -port argument as it cannot be parsed as a string: " + portStr);
						}
					}
				}
			}			
		}
		if(databaseFileName==null){
			
			final String msg = "Invalid arguments " + FILE_ARGUMENT + " not present: " + Arrays.toString(args);
			System.out.println(msg);
			System.exit(EXIT_CODE_INVALID_ARGUMENTS);
		}
		HsqldbServer main = new HsqldbServer(databaseFileName,databasePort);
		main.lifeCycle();		
	}
	
	public HsqldbServer(String databaseFileName,Integer port) {
		// The existence check runs before logging is configured, so this exit message still goes
		// to the real console.
		databaseFile = new File(databaseFileName);
		if(!databaseFile.exists()){
			final String msg = "File not found: " + databaseFileName;
			System.out.println(msg);
			System.exit(EXIT_CODE_DATABASE_FILE_NOT_FOUND);
		}
		// The log directory is the database file's parent, and so is the lock file's directory.
		configureLog(databaseFile.getParentFile());
		this.lockFile = LockFile.getDefault(databaseFile.getParentFile());
		this.connInfo = new ConnectionInfo();
		if(port!=null){
			this.connInfo.setPort(port);
		}
	}
	
	private void lifeCycle() {
		this.start();
		this.keepAlive();
		this.shutdown();
	}

	private void start() {
		// A non-exclusive lock, released in the finally block whether start succeeds or fails.
		this.lockFile.lock(false);
		final Server server = new Server();
		try{
			this.log.info(String.format("Starting the database... [file: %s  alias:%s   port:%d]",this.getDatabaseArgument(),this.connInfo.getAlias(),this.connInfo.getPort()));
			server.setSilent(true);
			server.setTrace(false);
			server.setDatabasePath(0,  this.getDatabaseArgument());
			server.setDatabaseName(0, this.connInfo.getAlias());
			// Keeps the server from ending the JVM itself, so shutdown can still run and release
			// the lock.
			server.setNoSystemExit(true);
			server.setPort(this.connInfo.getPort());
			server.start();
			if(server.getState()==SERVER_ONLINE){
				this.log.info("Database started.");
				return;
			}
		}finally{
			this.lockFile.unlock();
		}
		// The lock is released before exiting on a failed start
		final Throwable error = server.getServerError();  
		// A BindException means the port is taken, and it gets its own exit code of 20. Any other
		// error, or none, exits with code 1.
		if( error!=null && error instanceof BindException ){
			this.log.error("Port already in use: " + this.connInfo.getPort(), error);
			System.exit(EXIT_CODE_ADDRESS_IN_USE);
		}else{
			this.log.error("Error occurred while starting the database", error);
			System.exit(EXIT_CODE_GENERIC_ERROR);
		}
	}

	private void keepAlive() {
		if(this.log.isDebugEnabled()){
			this.log.debug("keeping live the database");
		}
		boolean keepAlive = true;		
		long lastKnownTimeForOpenConnection = System.currentTimeMillis();
		while(keepAlive){
			try {
				Thread.sleep(HEART_BEAT);
			} catch (InterruptedException e) {
				// An interrupt only cuts the sleep short. The loop goes on and still checks the
				// connection count.
				this.log.error(e);				
			}
			// Check number of open connections to the database:
			if(this.hasOpenConnection()){
				lastKnownTimeForOpenConnection = System.currentTimeMillis();
			}
			long openConnectionTimeDelta = System.currentTimeMillis() - lastKnownTimeForOpenConnection;
			if(openConnectionTimeDelta>0 && this.log.isDebugEnabled()){
				this.log.debug("Time since last known open connection(ms): " + openConnectionTimeDelta);				
			}
			// Example: connections last seen at t=0, checks at 5, 10 and 15 s give deltas below
			// 20000. The check at about 20 s ends the loop.
			if(openConnectionTimeDelta>=QUIET_BUFFER){
				this.log.info("Quiet period exceeded, shutting down the database");
				keepAlive = false;
			}
		}
	}

	private void shutdown() {
		// The lock is held while the server checkpoints and shuts down. Because unlock is in the
		// finally block, it is released even if a RuntimeException is rethrown.
		this.lockFile.lock(false);
		try{
			this.log.info("Shutting down the db");
			Connection conn = null;
			Statement stmt = null;
			try {
				conn = this.getConnection();
				stmt = conn.createStatement();
				try {
					// A failed checkpoint is only logged, so shutdown still runs.
					stmt.executeUpdate("checkpoint");
				} catch (SQLException e) {
					this.log.error(e);	
				}
				stmt.executeUpdate("shutdown");
				// Wait for the shutdown 
				try {Thread.sleep(500);} catch (InterruptedException e) { }
			} catch (SQLException e) {
				this.log.error(e);	
			}finally{
				this.close(stmt);
				this.close(conn);
			}			
			this.log.info("database is down");
		} catch( RuntimeException re){
			this.log.error("Exception while starting the database: " + re.getLocalizedMessage(), re);
			throw re;
		}finally{
			this.lockFile.unlock();
		}
	}

	private boolean hasOpenConnection() {
		// A count of 0 from a failed query reads as no open connection, so a failure adds to the
		// quiet period.
		int connectionCount = connectionCount();
		// The count includes this server's own monitoring session
		if( connectionCount > 1 ){
			return true;
		}else{
			return false;
		}
	}

	private int connectionCount() {
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		
		try {
			conn = this.getConnection();
			stmt = conn.createStatement();
			// The count comes from the server's system session table and includes the session this
			// method opens.
			rs = stmt.executeQuery("select count(*) from information_schema.system_sessions ");
			if(rs.next()){
				// If the query returns no row, the method falls through to return 0.
				return rs.getInt(1);
			}
		} catch (SQLException e) {
			this.log.error(e);
		}finally{
			this.close(rs);
			this.close(stmt);
			this.close(conn);
		}
		return 0;
	}

	private Connection getConnection() {
		
		try {
			// Loads the HSQLDB JDBC driver class before DriverManager is asked for a connection.
			Class.forName("org.hsqldb.jdbcDriver");
			return DriverManager.getConnection(this.connInfo.getUrl(),this.connInfo.getUser(),this.connInfo.getPassword());

		} catch (ClassNotFoundException e) {
			this.log.error(e);
		} catch (SQLException e) {
			this.log.error(e);
		}
		// Reached only after a driver or connection error has been logged.
		return null;
	}

	/**
	 * @param obj
	 */
	private void close(Object obj) {
		try {
			if(obj!=null){
				// Only Connection, Statement and ResultSet are closed. Any other non-null object
				// is ignored.
				if(obj instanceof Connection){
					((Connection)obj).close();
				}else if (obj instanceof Statement){
					((Statement)obj).close();
				}else if (obj instanceof ResultSet){
					((ResultSet)obj).close();					
				}
			}
		} catch (SQLException e) {
			// A close failure is only logged, so the caller can still close its remaining
			// resources.
			this.log.warn(e);
		}
	}	
	
	/**
	 * Helper method to get DatabaseArgument
	 * @return
	 */
	private String getDatabaseArgument(){
		/**
		 * Get patter for "<file-name.ext>.script" at the end. file-name and ext can be anything.
		 */
		final Pattern p = Pattern.compile( "(.*)\\.script$" );
		final Matcher m = p.matcher( this.databaseFile.getPath() );
		// Example: "/data/repo.db.script" matches and yields "/data/repo.db", the base path HSQLDB
		// takes. A path without ".script" is used as given, after a warning.
		final boolean hasDotScriptExtension = m.matches();
		if(!hasDotScriptExtension){
			this.log.warn(com.lanronia.repository.Messages.bind(com.lanronia.repository.Messages.Repository_UnexpectedDatabaseFilePathExtension, this.databaseFile.getPath()));
		}
		// If the file name matches the pattern with group 1 = '<file-name.ext>' else return the given file.
		return hasDotScriptExtension?m.group(1):this.databaseFile.toString();
	}
		
	
	/**
	 * @param logDir
	 */
	private void configureLog(final File logDir) {
		assert(logDir.isDirectory());
		this.log= configureLog4J(logDir);// attaches to root logger
		// The log must be set first, because these streams write to it. After this, plain
		// System.out and System.err output ends up in the log file.
		System.setOut( new PrintStream( new Log4jOutputStream( log, Level.INFO ) ) );
		System.setErr( new PrintStream( new Log4jOutputStream( log, Level.ERROR ) ) );		
	}
	
	/**
	 * @param logDir
	 */
	private Logger configureLog4J(final File logDir) {
    	final Properties props = new Properties();
    	// The root logger at DEBUG makes the isDebugEnabled checks true for both this class and
    	// LockFile.
    	props.put("log4j.rootLogger", "DEBUG, LogFile");
    	props.put("log4j.appender.LogFile","org.apache.log4j.RollingFileAppender");
    	props.put("log4j.appender.LogFile.MaxFileSize","10MB");
    	props.put("log4j.appender.LogFile.MaxBackupIndex","10");
    	// db-server.log sits beside the database file and rolls over at 10MB, keeping up to 10
    	// backups.
    	props.put("log4j.appender.LogFile.File", logDir.getPath() + "/db-server.log");
    	props.put("log4j.appender.LogFile.layout", "org.apache.log4j.PatternLayout");
    	props.put("log4j.appender.LogFile.layout.ConversionPattern","%d{HH:mm:ss,SSS} %m%n");
    	props.put("log4j.appender.A1.Append", "true");
    	PropertyConfigurator.configure(props);
    	return Logger.getLogger(HsqldbServer.class);			

	}	
	
}
