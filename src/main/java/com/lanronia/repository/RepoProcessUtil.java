package com.lanronia.repository;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public final class RepoProcessUtil {
	private final static Logger LOG = Logger.getLogger(RepoProcessUtil.class);

	public static String getJavaExecPath() {
		// The second argument is reused for both separators, e.g. "/usr/lib/jvm/jre" with '/'
		// gives "/usr/lib/jvm/jre/bin/java".
		return String.format("%s%2$cbin%2$cjava", //$NON-NLS-1$
				System.getProperty("java.home"), File.separatorChar); //$NON-NLS-1$
	}

	/**
	 * <p>
	 * Returns path to a jar from a plugin. Method is meant as utility to get
	 * jars from an eclipse plugin.
	 * </p>
	 * 
	 * @param pluginId
	 *            - plugin passed to {@link Platform#getBundle(String)} to find
	 *            the bundle.
	 * @param relativeJarPath
	 *            - path to jar.
	 * @return In case of a plugin packed in a jar archive, the path is
	 *         calculated against the jared plugin
	 */
	public static String getJarPath(String pluginId, String relativeJarPath) throws IOException {
		Bundle bundle = Platform.getBundle(pluginId);
		if (bundle == null) {
			throw new IllegalArgumentException(Messages.bind(Messages.RepoProcessUtil_PluginNotFound, pluginId));
		}

		// Throws instead of returning null, so callers get a message naming the missing jar and
		// plugin.
		URL url = bundle.getEntry(relativeJarPath);
		if(null == url) {
			throw new IllegalArgumentException(Messages.bind(Messages.RepoProcessUtil_JarNotFoundInPlugin, relativeJarPath, pluginId));
		}
		// toFileURL extracts the entry to a file if the plugin is packed in a jar, so the returned
		// path points at a real file on disk.
		return FileLocator.toFileURL(url).getPath();
	}

	public static String getClassDirectory(String pluginId, Class clazz) throws IOException {
		Bundle bundle = Platform.getBundle(pluginId);
		if (bundle == null) {
			throw new IllegalArgumentException(Messages.bind(Messages.RepoProcessUtil_PluginNotFound, pluginId));
		}

		// Builds the resource name, e.g. com.x.Foo becomes "/com/x/Foo.class".
		String className = new StringBuilder("/") //$NON-NLS-1$
				.append(clazz.getName().replace('.', '/')).append(".class").toString(); //$NON-NLS-1$
		URL url = bundle.getResource(className);
		if(null == url) {
			throw new IllegalArgumentException(Messages.bind(Messages.RepoProcessUtil_ClassNotFoundInPlugin, className, pluginId));
		} else {
			String pathToClass = FileLocator.toFileURL(url).getPath();
			// Cuts the class's resource path off the end, leaving the classpath root that contains
			// it.
			return pathToClass.substring(0, pathToClass.lastIndexOf(className));
		}
	}

	/**
	 * Every entry, including the last, is followed by the path separator, e.g. ("a.jar","b") gives
	 * "a.jar:b:" on Unix; no arguments give "".
	 */
	public static String concatClassPath(String... paths) {
		String path = ""; //$NON-NLS-1$
		for (int i = 0; i < paths.length; i++) {
			path = new StringBuilder(path).append(paths[i]).append(File.pathSeparatorChar).toString();
		}

		return path;
	}

	/**
	 * Reads the currently available console and error output of the process.
	 * 
	 * @param process
	 * @return the console and error output, each with a heading, or an empty
	 *         string if there is none
	 */
	public static String getProcessOutput(Process process) {
		String outputStr = ""; //$NON-NLS-1$
		// Reads only what is available now without blocking, so output still being written by the
		// process may be missed.
		String out = readStream(process.getInputStream());
		String err = readStream(process.getErrorStream());

		// Console output comes before error output, each under its own heading; a stream that
		// failed to read (null) or is empty is left out.
		if (out != null && out.length() > 0) {
			outputStr = new StringBuilder(outputStr).append(Messages.RepoProcessUtil_CONSOLE).append(":\n").append(out).toString(); //$NON-NLS-1$
		}
		if (err != null && err.length() > 0) {
			outputStr = new StringBuilder(outputStr).append(Messages.RepoProcessUtil_ERROR).append(":\n").append(err).toString(); //$NON-NLS-1$
		}

		return outputStr;
	}


	private static String readStream(InputStream is) {
		try {
			// available() may be less than the full remaining output, and read may fill fewer
			// bytes than requested; the rest of the array then stays zero.
			byte bytes[] = new byte[is.available()];
			is.read(bytes);

			// Decodes with the platform default charset.
			return new String(bytes);
		} catch (IOException e) {
			LOG.warn(e);
			return null;
		}
	}

	private RepoProcessUtil() {
		/* Don't instantiate! */
	}
}
