package com.lanronia.repository;

import java.io.IOException;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;

/**
 * The activator of the plug-in. Its preference store is a file in the plug-in's state location
 * of the workspace, read on first use and saved when the bundle stops.
 */
public class RepositoryPlugin extends Plugin {
	private static final String PREFERENCE_FILE = "repository.prefs"; //$NON-NLS-1$

	private static RepositoryPlugin plugin;

	private PreferenceStore preferenceStore;

	public static RepositoryPlugin getDefault() {
		return plugin;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		if (preferenceStore != null) {
			preferenceStore.save();
		}
		plugin = null;
		super.stop(context);
	}

	public synchronized IPreferenceStore getPreferenceStore() {
		if (preferenceStore == null) {
			preferenceStore = new PreferenceStore(getStateLocation().append(PREFERENCE_FILE).toOSString());
			try {
				preferenceStore.load();
			} catch (IOException e) {
				// No file yet: nothing was stored in this workspace.
			}
		}
		return preferenceStore;
	}

	public Version getVersion() {
		return getBundle().getVersion();
	}
}
