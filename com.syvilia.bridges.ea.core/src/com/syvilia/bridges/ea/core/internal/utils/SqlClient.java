package com.syvilia.bridges.ea.core.internal.utils;

import com.syvilia.bridges.ea.core.internal.resource.EAModelDB;
import com.syvilia.bridges.ea.core.utils.JoinStr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.List;

/**
 * SQL client on the database of an EA model: reads one statement a line
 * from its input on its own thread, runs it and prints the result. The
 * commands {@code clear}, {@code exit} and {@code quit} clear and close the console.
 */
public class SqlClient {

	private final String osPath;
	private final Runnable syncWithUI;
	private final Runnable clearConsole;
	private final Runnable closeConsole;
	private EAModelDB db;

	/**
	 * @param osPath the model file
	 * @param syncWithUI lets the UI show what has been printed
	 * @param clearConsole clears the console
	 * @param closeConsole closes the console
	 */
	public SqlClient(String osPath, Runnable syncWithUI, Runnable clearConsole, Runnable closeConsole) {
		this.osPath = osPath;
		this.syncWithUI = syncWithUI;
		this.clearConsole = clearConsole;
		this.closeConsole = closeConsole;
	}

	/**
	 * Starts reading statements from {@code in}: result rows are printed to
	 * {@code out}, each statement to {@code sqlOut}, errors to {@code err}.
	 */
	public void init(OutputStream out, OutputStream sqlOut, OutputStream err, InputStream in) {
		final Thread thread = new Thread(() -> run(new PrintStream(out, true, StandardCharsets.UTF_8),
				new PrintStream(sqlOut, true, StandardCharsets.UTF_8), new PrintStream(err, true, StandardCharsets.UTF_8),
				new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))), "SQL Console: " + osPath); 
		thread.setDaemon(true);
		thread.start();
	}

	private void run(PrintStream out, PrintStream sqlOut, PrintStream err, BufferedReader in) {
		boolean exit = false;
		try {
			String line;
			while (!exit && (line = in.readLine()) != null) {
				final String sql = line.trim().replaceFirst(";$", "").trim(); //$NON-NLS-1$ //$NON-NLS-2$
				if ("clear".equalsIgnoreCase(sql)) { //$NON-NLS-1$
					clearConsole.run();
				} else if ("exit".equalsIgnoreCase(sql) || "quit".equalsIgnoreCase(sql)) { //$NON-NLS-1$ //$NON-NLS-2$
					exit = true;
				} else if (!sql.isEmpty()) {
					sqlOut.println(sql);
					execute(sql, out, err);
					syncWithUI.run();
				}
			}
		} catch (IOException e) {
			err.println(e.getMessage());
		} finally {
			close();
		}
		if (exit)
			closeConsole.run();
	}

	private void execute(String sql, PrintStream out, PrintStream err) {
		try {
			if (db == null)
				db = new EAModelDB(osPath, false, null, null, null, null);
			final int count = db.execute(sql, (List<Object> row) -> out.println(JoinStr.join("\t", row)));
			if (count >= 0) {
				db.commit();
				out.println(count + " row(s) affected"); 
			}
		} catch (Exception e) {
			err.println(e.getMessage());
		}
	}

	private void close() {
		if (db != null)
			try { db.close(); } catch (SQLException e) { /* closing anyway */ }
		db = null;
	}
}
