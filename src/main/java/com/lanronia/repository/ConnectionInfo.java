/*
 * Holds the host, port, user, password and alias for an HSQLDB server connection, each starting at
 * its default, and builds the hsql JDBC URL from host, port and alias. Only the port is persisted:
 * loadFromPreferences and storeToPreference read and write it under a single preference key in the
 * plugin's preference store. newPort can replace the port with a value the user enters in a port
 * dialog.
 */
package com.lanronia.repository;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class ConnectionInfo {
	private static final String PORT_PREF_STORE = "DatabasePort";
	private static final String URL_PATTERN = "jdbc:hsqldb:hsql://%s:%d/%s";
	public static final int DEFAULT_PORT = 9001;
	public static final String DEFAULT_HOST = "localhost";
	public static final String DEFAULT_USER = "sa";
	public static final String DEFAULT_PASSWORD = "";
	public static final String DEFAULT_ALIAS = "wendego";
	
	public static final String DEFAULT_URL = String.format(URL_PATTERN, DEFAULT_HOST, DEFAULT_PORT, DEFAULT_ALIAS);
	
	private int port = DEFAULT_PORT;
	private String host = DEFAULT_HOST;
	private String user = DEFAULT_USER;
	private String password = DEFAULT_PASSWORD;
	private String alias = DEFAULT_ALIAS;

	public ConnectionInfo() {
		super();
	}

	public String getAlias() {
		return this.alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getHost() {
		return this.host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPassword() {
		return this.password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getPort() {
		return this.port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUser() {
		return this.user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * Formatted on every call, so setter changes to host, port or alias show up at once; user and
	 * password never enter the URL.
	 */
	public String getUrl() {
		return String.format(URL_PATTERN, host, port,
				alias);
	}
	
	public boolean loadFromPreferences() {
		IPreferenceStore prefs = RepositoryPlugin.getDefault()
				.getPreferenceStore();
		int newPort = prefs.getInt(PORT_PREF_STORE);
		// IPreferenceStore.getInt yields 0 when no value is stored, so zero means no saved port:
		// the current port is kept and false is returned.
		if (newPort != 0) {
			setPort(newPort);
			return true;
		} else {
			return false;
		}
	}

	public boolean storeToPreference() {
		IPreferenceStore prefs = RepositoryPlugin.getDefault()
				.getPreferenceStore();
		prefs.setValue(PORT_PREF_STORE, port);
		return true;
	}
	
	/**
	 * Returns true only when askUser is set and the dialog closes with OK and a non-null port; in
	 * every other case the port stays unchanged.
	 */
	public boolean newPort(boolean askUser) {
		if (askUser) {
			Display display = null;
			Shell shell = null; 
			try {
				display = Display.getDefault();
				// A temporary top-most shell parents the dialog and is closed in the finally block
				// whether the dialog is accepted, cancelled or throws.
				shell = new Shell(display, SWT.ON_TOP);
				RepositoryPortDialog dialog = new RepositoryPortDialog(shell,
						getPort());
				if (dialog.open() == Window.OK && dialog.getNewPort() != null) {
					setPort(dialog.getNewPort());
					return true;
				}
			} finally {
				if (shell != null) {
					shell.close();
				}
				
			}
		}
		return false;
	}
}
