package com.syvilia.bridges.ea.core.internal.utils;

import java.io.IOException;
import java.io.OutputStream;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A database that can be dumped as text.
 */
public interface IDumpDatabase {

	/**
	 * Writes every table of the database as text into the stream (which stays open).
	 * 
	 * @param withRows whether the rows of each table are written, too (else only its columns)
	 */
	void dumpDatabase(OutputStream out, String encoding, boolean withRows, IProgressMonitor monitor) throws IOException;
}
