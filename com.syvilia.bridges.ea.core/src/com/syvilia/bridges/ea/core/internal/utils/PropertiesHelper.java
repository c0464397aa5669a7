package com.syvilia.bridges.ea.core.internal.utils;

import com.syvilia.interop.enterprise.architect.EAConnectionString;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Writes the configuration files of remote EA models.
 */
public class PropertiesHelper {

	/**
	 * Writes an EA shortcut file: {@code EAConnectString:} followed by the
	 * connection string, encrypted ({@code ConnectEx=}) if asked, in the
	 * platform's charset that {@link EAConnectionString} reads it with.
	 */
	public static void saveToFile(IFile file, EAConnectionString connectionString, boolean encrypted, IProgressMonitor monitor)
			throws InvocationTargetException {
		try {
			write(file, EAConnectionString.SHORTCUT_FILE_PREFIX + connectionString.getConnectionString(encrypted), Charset.defaultCharset(), monitor);
		} catch (CoreException e) {
			throw new InvocationTargetException(e);
		}
	}

	/**
	 * Writes a properties file, one {@code key=value} line per entry in the
	 * map's order; a key starting with {@code #} is a comment written as it is.
	 */
	public static void saveToFile(IFile file, Map<String, String> properties, IProgressMonitor monitor) throws CoreException {
		final StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> entry : properties.entrySet()) {
			final String value = entry.getValue() == null ? "" : entry.getValue(); //$NON-NLS-1$
			text.append(entry.getKey()).append('=').append(entry.getKey().startsWith("#") ? value : escape(value)).append('\n'); //$NON-NLS-1$
		}
		write(file, text.toString(), StandardCharsets.ISO_8859_1, monitor);
	}

	/** Escapes a value as {@link java.util.Properties#store} does. */
	private static String escape(String value) {
		final StringBuilder escaped = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			final char c = value.charAt(i);
			if (c == '\\' || (c == ' ' && i == 0))
				escaped.append('\\').append(c);
			else if (c < 0x20 || c > 0x7e)
				escaped.append(String.format("\\u%04X", (int) c)); //$NON-NLS-1$
			else
				escaped.append(c);
		}
		return escaped.toString();
	}

	private static void write(IFile file, String text, Charset charset, IProgressMonitor monitor) throws CoreException {
		final ByteArrayInputStream in = new ByteArrayInputStream(text.getBytes(charset));
		if (file.exists())
			file.setContents(in, true, true, monitor);
		else
			file.create(in, true, monitor);
	}
}
