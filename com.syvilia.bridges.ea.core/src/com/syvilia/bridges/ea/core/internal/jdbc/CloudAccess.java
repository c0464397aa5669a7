package com.syvilia.bridges.ea.core.internal.jdbc;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Access to an EA model on a Pro Cloud Server, reached over http or https.
 */
public class CloudAccess implements ITestableDBDriver {

	private static final Pattern PROTOCOL_AND_SERVER = Pattern.compile("(https?):(.+)", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$

	private static final int TIMEOUT = 10000;

	/**
	 * Builds {@code <protocol>://<server>:<port>/<database>} from a server
	 * given as {@code <protocol>:<server>:<port>} (protocol http if missing).
	 * Login, password, add-on and properties are not supported by the cloud.
	 */
	@Override
	public ConnectionUrl buildConnectionUrl(String login, String pwd, String server, String database, String urlAddon, Properties info) {
		if (server == null || database == null || server.trim().isEmpty() || database.trim().isEmpty())
			return new ConnectionUrl(null);
		final Matcher matcher = PROTOCOL_AND_SERVER.matcher(server.trim());
		final String protocol = matcher.matches() ? matcher.group(1).toLowerCase() : IEACloudConstants.PROTOCOLS[0];
		final String address = matcher.matches() ? matcher.group(2) : server.trim();
		if (address.isEmpty())
			return new ConnectionUrl(null);
		return new ConnectionUrl(protocol + "://" + address + "/" + database.trim()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Sends an HTTP GET to the URL: a 2xx answer is success, anything else fails. */
	@Override
	public void testConnection(String url, BooleanSupplier askApplySchema, BooleanSupplier askInitBaseModel, Properties info,
			Consumer<String> subTask) throws Exception {
		subTask.accept("Connecting to " + url + " ...");
		final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		try {
			final int status = connection.getResponseCode();
			if (status < 200 || status >= 300)
				throw new IOException("The Pro Cloud Server answered " + status + " " + connection.getResponseMessage() + " for " + url);
		} finally {
			connection.disconnect();
		}
	}
}
