/*
 * Interactive console bound to one existing EA model file, which hands all SQL work to a
 * SqlClient. The constructor checks the URI, converts it to a file path and gives the client three
 * callbacks: drain UI events, clear this console and remove it. The console framework then calls
 * init, which creates the coloured output streams and the input stream and passes them to the
 * client. The client therefore has no streams to write to until init has run.
 */
package com.syvilia.bridges.ea.core.ui.dev.internal.console;

import com.syvilia.bridges.ea.core.internal.utils.SqlClient;
import com.syvilia.bridges.ea.core.utils.URIToOSPathConverter;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IOConsole;
import org.eclipse.ui.console.IOConsoleInputStream;
import org.eclipse.ui.console.IOConsoleOutputStream;

/**
 * Interactive SQL console on the database of an EA model file. It allows to
 * enter SQL commands and prints the results to the UI.
 */
public class SqlConsole extends IOConsole {

	private final URI uri;

	/**
	 * Colour slots by index: 0 is the background, 1 user input, 2 normal output, 3 SQL output and
	 * 4 errors; init relies on this order.
	 */
	private static final int[] LIGHT_SCHEME = new int[] {
			SWT.COLOR_WHITE, SWT.COLOR_BLACK, SWT.COLOR_DARK_GREEN, SWT.COLOR_DARK_BLUE, SWT.COLOR_DARK_RED
	};
	private static final int[] DEFAULT_SCHEME = LIGHT_SCHEME;

	/**
	 * Sized from the scheme so each scheme entry has one slot; filled lazily by initColors.
	 */
	private final Color[] schemeColors = new Color[DEFAULT_SCHEME.length];

	private final SqlClient sqlClient;

	public SqlConsole(URI uri) {
		// The super call must come first, so the title tolerates a null URI and the check below
		// reports the bad argument.
		super("SQL Console: " + (uri == null ? "" : uri.toString()), null, null, true);

		if (uri == null || !URIConverter.INSTANCE.exists(uri, null))
			throw new IllegalArgumentException("URI does not exist: " + uri);

		this.uri = uri;
		final String file = URIToOSPathConverter.getFileFromURI(uri);
		// Method references let the client drive the UI without depending on this class;
		// clearConsole is inherited from the console.
		this.sqlClient = new SqlClient(file, this::syncWithUI, this::clearConsole, this::closeConsole);
	}

	public URI getUri() {
		return uri;
	}

	@Override
	protected void init() {
		super.init();

		// Colours must be resolved before the background and stream colours below read the array.
		initColors();

		setBackground(schemeColors[0]);

		IOConsoleOutputStream outStream = newOutputStream();
		IOConsoleOutputStream sqlOutputStream = newOutputStream();
		IOConsoleOutputStream errorStream = newOutputStream();

		// Set output colors
		outStream.setColor(schemeColors[2]);
		sqlOutputStream.setColor(schemeColors[3]);
		errorStream.setColor(schemeColors[4]);

		IOConsoleInputStream inStream = getInputStream();
		inStream.setColor(schemeColors[1]);

		// Handing the streams over here rather than in the constructor ensures they exist when the
		// client first uses them.
		this.sqlClient.init(outStream, sqlOutputStream, errorStream, inStream);
	}

	private void initColors() {
		for (int i = 0; i < DEFAULT_SCHEME.length; i++)
			schemeColors[i] = Display.getDefault().getSystemColor(DEFAULT_SCHEME[i]);
	}
	
	/**
	 * Processes all pending UI events so output written so far becomes visible. readAndDispatch
	 * must run on the display thread, so it runs directly there and is otherwise run through
	 * syncExec, which blocks the caller until the events are drained.
	 */
	private void syncWithUI() {
		final Display display = Display.getDefault();
		final Runnable r = () -> {
			while (display.readAndDispatch()) { }
		};
		if (Thread.currentThread() == display.getThread())
			r.run();
		else
			display.syncExec(r);
	}
	
	/**
	 * Removing the console from the manager closes its view tab.
	 */
	private void closeConsole() {
		ConsolePlugin.getDefault().getConsoleManager().removeConsoles(new IConsole[] { this });
	}

}
