package com.lanronia.repository.server;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * A lock file that counts as held only while its modification time is refreshed. A crashed
 * holder's lock goes stale after 30 s.
 */
public class LockFile {
    public static final Logger LOG = Logger.getLogger(LockFile.class);
	private static final String LOCK_FILE_NAME = "start-stop.lck";
	// time interval the lock file is updated.
	private static final int HEART_BEAT = 1000;
	// Max time since last update for lock to stay alive.
	private static final int FILE_TIMEOUT = 30000;
	
	private File file;
	private volatile boolean locked;
	
	/**
	 * @param file
	 */
	public LockFile(File file){
	    if(LOG.isDebugEnabled()){
	        LOG.debug("Initializing LockFile instance: " + file.getPath());
	    }
		this.file = file;
	}
	
	/**
	 * getDefault returns the default lock
	 * 
	 * @param parentDir
	 * @return
	 */
	public static LockFile getDefault(File parentDir){
		return new LockFile(new File(parentDir.getPath() + "/" + LOCK_FILE_NAME));
	}
	
	public boolean isLocked(){
		// A lock counts as live only if the file exists and was touched within the last 30000 ms.
		if(this.file.exists() && this.file.lastModified()>(System.currentTimeMillis()- FILE_TIMEOUT)){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * @param exclusive
	 */
	public boolean lock(boolean exclusive){
		if(this.locked){
			return true;
		}else{
			try {
				if(exclusive){
					if(this.isLocked()){
						return false;
					}
				}
				// A file made by another caller since the check above is that caller's exclusive lock.
				if(!this.file.createNewFile() && exclusive && this.isLocked()){
					return false;
				}
				// This must be set before the updater starts, because the updater's loop runs only
				// while it is true.
				this.locked = true;
				new LockUpdater().start();
				if(LOG.isDebugEnabled()){
				    LOG.debug("Issued " + (exclusive?"exclusive":"") + " lock on: " + this.file.getPath());
				}
				return true;
			} catch (IOException e) {
			    LOG.warn(e);
			    // An exclusive caller waits while false means another holder, so a lock file that
			    // cannot be made is thrown instead.
			    if(exclusive) throw new RuntimeException(e);
			}
		}
		return false;
	}
	
	public void unlock(){
		if(this.locked){
			this.locked = false;
			// The updater notices the cleared flag within about one second and stops.
			this.file.delete();
			if(LOG.isDebugEnabled()){
			    LOG.debug("Issued unlock on: " + this.file.getPath());
			}
		}
	}

    /**
     * Pauses the lock and stops updating it
     */
	public void pause(){
	    this.locked = false;
	    if(LOG.isDebugEnabled()){
	        LOG.debug("Issued pause lock on: " + this.file.getPath());
	    }
    }
	
	
	/**
	 * A async updater for the lock file 
	 *
	 */
	public class LockUpdater extends Thread {
		
		public LockUpdater(){
			super();
		}
		
		@Override
		public void run(){
			// The loop is ended only by clearing locked. An interrupt just shortens the current
			// sleep.
			while(locked){
				LockFile.this.file.setLastModified(System.currentTimeMillis());
				try {
					Thread.sleep(HEART_BEAT);
				} catch (InterruptedException e) {
					// Thread was probably shut down 
				}
			}	        
		}			
	}
}
