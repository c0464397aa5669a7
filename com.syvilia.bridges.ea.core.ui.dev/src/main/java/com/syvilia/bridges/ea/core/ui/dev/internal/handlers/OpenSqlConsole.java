/*
 * Command handler that opens an SQL console for a selected existing file whose URI counts as an EA
 * URI, and does nothing for any other selection. Each console is keyed by its URI: an open
 * SqlConsole with an equal URI is shown again, otherwise a new one is registered and shown.
 */
package com.syvilia.bridges.ea.core.ui.dev.internal.handlers;

import com.syvilia.bridges.ea.core.ui.dev.internal.console.SqlConsole;
import com.syvilia.bridges.ea.core.ui.utils.SelectionUtil;
import com.syvilia.bridges.ea.core.utils.EAResourceUtils;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.emf.common.util.URI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.handlers.HandlerUtil;

public class OpenSqlConsole extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		IFile file = SelectionUtil.extractIFile(HandlerUtil.getCurrentSelection(event));
		// A missing file, a deleted file or a URI that is not EA ends the command silently, with
		// no dialog.
		if (file != null && file.exists()) {
			URI uri = URI.createPlatformResourceURI(file.getFullPath().toString(), true);
			if (EAResourceUtils.isEaUri(uri))
				showSqlConsole(uri);
		}
		return null;
	}

	private SqlConsole showSqlConsole(URI uri) {
		IConsoleManager consoleManager = ConsolePlugin.getDefault().getConsoleManager();
		for (IConsole console : consoleManager.getConsoles())
			if (console instanceof SqlConsole && ((SqlConsole) console).getUri().equals(uri)) {
				consoleManager.showConsoleView(console);
				return (SqlConsole) console;
			}

		SqlConsole console = new SqlConsole(uri);
		// The console has to be added to the manager before it can be shown in the console view.
		consoleManager.addConsoles(new IConsole[] { console });
		consoleManager.showConsoleView(console);
		return console;
	}
}
