/*
 * Wraps the JNA proxy of the EA application object, passing visibility, repository and project
 * access to it and wrapping the returned proxies in Repository and Project. bringToFront also uses
 * User32 to find the main window by a title built from the open repository's file name, then
 * restores or shows it.
 */
package com.syvilia.interop.enterprise.architect.jna.internal;

import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;
import com.syvilia.interop.enterprise.architect.IApplication;
import com.syvilia.interop.enterprise.architect.IProject;
import com.syvilia.interop.enterprise.architect.IRepository;
import com.syvilia.interop.enterprise.architect.jna.internal.comInterface.ComIApplication;
import com.syvilia.interop.enterprise.architect.jna.internal.comInterface.ComIProject;
import com.syvilia.interop.enterprise.architect.jna.internal.comInterface.ComIRepository;

import java.io.File;

public class Application extends AbstractProxyWrapper<ComIApplication> implements IApplication {

	public Application(ComIApplication proxy) {
		super(proxy);
	}

	public void bringToFront() {
		try {
			setVisible(true);
	
			String conStr = getRepository().getConnectionString();
	
			File f = new File(conStr);
			String fileName = f.getName();
	
			// Only file names that contain .eap after the first character get a title; for
			// example, C:\models\Plant.eap gives Plant followed by the fixed suffix below, and any
			// other connection string leaves only setVisible(true).
			int index = fileName.indexOf(".eap");
	
			if (index > 0) {
	
				// File name contains .eap
	
				fileName = fileName.substring(0, index);
	
				String windowTitle = fileName + " - Enterprise Architect";
	
				// FindWindow needs an exact title match; any exception along the way, from COM or
				// User32, is swallowed so that none leaves this method.
				WinDef.HWND hwnd = User32.INSTANCE.FindWindow(null, windowTitle);
	
				WinUser.WINDOWPLACEMENT wndpl = new WinUser.WINDOWPLACEMENT();
				User32.INSTANCE.GetWindowPlacement(hwnd, wndpl);
	
				// A minimized window has to be restored, because SW_SHOW alone leaves it
				// minimized.
				if (WinUser.SW_MINIMIZE == wndpl.showCmd || WinUser.SW_SHOWMINIMIZED == wndpl.showCmd) {
					// Is minimized?
					User32.INSTANCE.ShowWindow(hwnd, WinUser.SW_RESTORE); // restore window.
				} else {
					User32.INSTANCE.ShowWindow(hwnd, WinUser.SW_SHOW); // Activate window.
				}
	
				// Might often be locked, but try to give us focus.
				User32.INSTANCE.SetForegroundWindow(hwnd);
			}
		} catch (Exception e) {
			// do nothing
		}

	}

	public IRepository getRepository() {
		ComIRepository comRepository = getProxy().getRepository();
		// A null COM repository maps to null rather than to a wrapper around null.
		return comRepository == null ? null : new Repository(comRepository);
	}

	public boolean isVisible() {
		return getProxy().getVisible();
	}

	public void setVisible(boolean value) {
		getProxy().setVisible(value);
	}

	public IProject getProject() {
		ComIProject comProject = getProxy().getProject();
		return comProject == null ? null : new Project(comProject);
	}
}
