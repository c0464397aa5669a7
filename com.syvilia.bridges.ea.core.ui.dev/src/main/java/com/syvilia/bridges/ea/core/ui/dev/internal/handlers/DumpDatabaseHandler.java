/*
 * Command handler that writes a text dump of the database behind the selected EA model file into a
 * sibling file with a txt extension. The handler opens an EAModelDB on the file and runs the dump
 * in a cancellable progress dialog, then always closes the database. The static save method
 * connects a background job to the workspace file through a pipe: the job writes the dump into one
 * end while the calling thread streams the other end into the file. Any failure is logged and
 * shown to the user.
 */
package com.syvilia.bridges.ea.core.ui.dev.internal.handlers;

import com.syvilia.bridges.ea.core.internal.resource.EAModelDB;
import com.syvilia.bridges.ea.core.internal.utils.IDumpDatabase;
import com.syvilia.bridges.ea.core.ui.dev.internal.EABridgeUIDevActivator;
import com.syvilia.bridges.ea.core.ui.utils.SelectionUtil;
import com.syvilia.bridges.ea.core.utils.URIToOSPathConverter;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

public class DumpDatabaseHandler extends AbstractHandler {
	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		final Shell shell = HandlerUtil.getActiveShell(event);
		final ISelection currentSelection = HandlerUtil.getCurrentSelection(event);
		dumpDatabase(shell, currentSelection);
		return null;
	}

	private void dumpDatabase(Shell shell, ISelection currentSelection) {
		final IFile file = SelectionUtil.extractIFile(currentSelection);
		// Without a selected existing file the command does nothing and shows no message.
		if (file == null || !file.exists())
			return;
		
		EAModelDB db = null;
		try {
			final String eaFilePath = URIToOSPathConverter.getFileFromIFile(file);
			db = new EAModelDB(eaFilePath, true, null, null, null, null);

			// For example a selected model.eap in a folder yields model.txt in the same folder.
			final IFile dumpFile = file.getParent().getFile(new Path(file.getName()).removeFileExtension().addFileExtension("txt"));
			
			saveInProgressDialog(db, dumpFile, shell);
		
		} catch (final InterruptedException e) {
			/* Dump aborted by user, do nothing */	
		} catch (final Exception e) {
			// The progress dialog wraps failures from the runnable in InvocationTargetException,
			// so the real cause is unwrapped for the log and the message.
			final Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
			EABridgeUIDevActivator.log("An error occurred during database dump:\n" + cause.getMessage(), IStatus.ERROR, cause, false, false);
			MessageDialog.openError(shell, 
					"An error occurred", 
					"An error occurred during database dump (more deatils in error log):\n" + cause.getMessage());
		} finally {
			// Close errors are swallowed so they cannot hide an earlier error or reach the user.
			if (db != null)
				try { db.close(); } catch (Exception e) { }
		}
	}

	private void saveInProgressDialog(final EAModelDB db, final IFile dumpFile, Shell shell) throws InvocationTargetException, InterruptedException {
		// Forked and cancellable: the dump runs off the UI thread, and pressing cancel ends in the
		// InterruptedException handled by the caller.
		new ProgressMonitorDialog(shell).run(true, true, new IRunnableWithProgress() {
			@Override
			public void run(final IProgressMonitor monitor) throws InvocationTargetException {
				try {
					save(db, dumpFile, monitor);
				} catch (CoreException | IOException e) {
					// run may only throw InvocationTargetException, so the checked exceptions are
					// wrapped here and unwrapped in dumpDatabase.
					throw new InvocationTargetException(e);
				}
			}
		});
	}

	/**
	 * The calling thread blocks until the job closes the pipe, because the file write reads the
	 * pipe to its end.
	 */
	public static void save(final IDumpDatabase db, final IFile file, final IProgressMonitor monitor) throws CoreException, IOException {
		final String encoding = file.getCharset();
		final PipedInputStream in = new PipedInputStream();
		final PipedOutputStream out = new PipedOutputStream(in);
		
		// Single-element array so the lambda can hand an IOException back to this thread.
		final IOException[] error = new IOException[1];
		final String jobTitle = "Dumping database into " + file.getName() + "...";
		// The job writes the dump into the pipe while this thread writes the pipe's content into the file
		final Job job = Job.create(jobTitle, jobMonitor -> {
			// Progress is reported to the caller's monitor, not to the job's own monitor.
			monitor.beginTask(jobTitle, IProgressMonitor.UNKNOWN);
			try {
				db.dumpDatabase(out, encoding, true, monitor);
				out.flush();
			} catch (IOException e) {
				error[0] = e;
			}  finally {
				try {
					// Closing the writer end signals end of stream; without it the file write
					// below would wait forever.
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		job.schedule();
		
		// Existing dumps are overwritten in place, otherwise the file is created; both read the
		// pipe on this thread while the job fills it.
		if (file.exists())
			file.setContents(in, true, true, null);
		else
			file.create(in, true, null);
		// Checked only after the file write has returned, which happens once the job has closed
		// the pipe.
		if (error[0] != null)
			throw error[0];
	}

}
