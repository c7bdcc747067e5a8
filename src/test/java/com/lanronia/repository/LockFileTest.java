/*
 * Drives LockFile directly in a temporary folder. An exclusive lock refuses a fresh file held by
 * someone else and takes over one that has gone stale. Its holder keeps the file's timestamp
 * fresh, and only unlock removes the file. A folder that does not exist yields no lock at all.
 */
package com.lanronia.repository;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanronia.repository.server.LockFile;

/** The rules of the start-stop lock that start() and HsqldbServer share. */
public class LockFileTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void exclusiveLockWaitsForAStaleFileAndOnlyUnlockDeletesIt() throws Exception {
		File file = new File(tmp.getRoot(), "start-stop.lck");
		assertTrue("another holder's fresh lock", file.createNewFile());
		LockFile lock = LockFile.getDefault(tmp.getRoot());
		assertFalse(lock.lock(true));
		// Backdating the file by 31 seconds is enough for lock(true) to treat it as stale.
		assertTrue(file.setLastModified(System.currentTimeMillis() - 31000));
		assertTrue("a stale lock is taken over", lock.lock(true));

		assertTrue(file.setLastModified(System.currentTimeMillis() - 31000));
		// The pause gives the holder time to touch the file again, so the 31-second backdating is
		// undone.
		Thread.sleep(1500);
		assertTrue("the holder keeps its lock fresh", lock.isLocked());

		lock.pause();
		assertTrue("pause keeps the file", file.exists());
		assertFalse("a paused lock still counts until it is stale", lock.lock(true));
		// lock(false) succeeds where lock(true) refused, so a non-exclusive caller does not wait
		// on the paused file.
		assertTrue(lock.lock(false));
		lock.unlock();
		assertFalse(file.exists());
	}

	@Test
	public void aLockFileThatCannotBeMadeIsNotHeld() {
		LockFile lock = LockFile.getDefault(new File(tmp.getRoot(), "missing"));
		assertFalse(lock.lock(false));
		assertFalse("a failed lock is not held later", lock.lock(false));
		try {
			// With no folder to create the file in, an exclusive request throws instead of waiting
			// forever.
			lock.lock(true);
			fail("an exclusive caller would wait for a holder that does not exist");
		} catch (RuntimeException expected) {
		}
	}
}
