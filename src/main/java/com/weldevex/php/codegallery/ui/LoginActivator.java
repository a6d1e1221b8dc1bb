/*
 * Logs a client into a code gallery. It first tries a ".login" file in
 * CodeGalleryManager.STATE_FOLDER and otherwise prompts the user on the UI thread. login reads the
 * file's first line as the username and its second line as a scrambled password, unscrambles the
 * password and passes both to applyCredentials. applyCredentials sets them as "username" and
 * "password" headers on the gallery and unlocks it. Without the file, a LoginRunnable shows a
 * LoginDialog until a pass succeeds or the user cancels. saveCredentials writes the file in the
 * same two-line layout that login reads back.
 */
package com.weldevex.php.codegallery.ui;

import com.weldevex.php.codegallery.CodeGalleryManager;
import com.weldevex.php.codegallery.CodeGalleryMessages;
import com.weldevex.php.codegallery.ZCodeGallery;
import com.weldevex.php.codegallery.util.Scrambller;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.rmi.UnknownHostException;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.php.internal.ui.Logger;
import org.eclipse.php.internal.ui.util.StatusInfo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public final class LoginActivator {

	private LoginActivator() {
		// this is a pure static class
	}

	/**
	 * Returns true as soon as the file has been read, without checking the stored credentials
	 * against the server, and returns false only if reading fails. An empty file leaves username
	 * null, and that null is passed on.
	 */
	public static boolean login(ZCodeGallery gallery, Shell shell) {
		String username = null;
		String password = null;
		IPath location = CodeGalleryManager.STATE_FOLDER.append(".login");
		File loginFile = location.toFile();
		if (loginFile.exists()) {
			BufferedReader reader = null;
			try {
				InputStream stream = new FileInputStream(loginFile);
				reader = new BufferedReader(new InputStreamReader(stream, "UTF8"));
				username = reader.readLine();
				String scrambledPassword = reader.readLine();
				password = Scrambller.unscramble(scrambledPassword);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} finally {
				try {
					if (reader != null)
						reader.close();
				} catch (IOException e) {
				}
			}
			applyCredentials(gallery, username, password);
			return true;
		}
		LoginRunnable runnable = new LoginRunnable(gallery, shell);
		// syncExec blocks until run finishes on the UI thread, so isLoggedIn is read only after
		// the dialog loop has ended.
		Display.getDefault().syncExec(runnable);
		return runnable.isLoggedIn();
	}

	/**
	 * A null gallery is rejected before any header is set. The headers are set with null as the
	 * first argument, then the gallery is unlocked.
	 */
	public static void applyCredentials(ZCodeGallery gallery, String username, String password) {
		if (gallery == null) {
			throw new IllegalArgumentException();
		}
		gallery.setHeader(null, "username", username);
		gallery.setHeader(null, "password", password);
		gallery.setLocked(false);
	}

	/**
	 * Overwrites any existing .login file. String.valueOf turns a null username into the text
	 * "null". readLine accepts any of the platform line separators, so login can read the file
	 * back. Failures are only logged, so callers cannot tell whether the credentials were stored.
	 */
	public static void saveCredentials(ZCodeGallery gallery, String username, String password) {
		if (gallery == null) {
			throw new IllegalArgumentException();
		}
		OutputStream outputStream = null;
		// store the credentials in the state folder
		IPath stateFolder = CodeGalleryManager.STATE_FOLDER;
		File stateFolderFile = stateFolder.toFile();
		if (!stateFolderFile.exists()) {
			// The result of mkdirs is ignored. If the folder cannot be made, the FileOutputStream
			// below throws and the IOException is logged.
			stateFolderFile.mkdirs();
		}
		try {
			File loginFile = stateFolder.append(".login").toFile();
			outputStream = new FileOutputStream(loginFile);
			outputStream.write(new StringBuilder(String.valueOf(username)).append(System.getProperty("line.separator"))
					.append(Scrambller.scramble(password, 'A')).toString().getBytes("UTF8"));
		} catch (UnsupportedEncodingException e) {
			Logger.logException(e);
		} catch (IOException e) {
			Logger.logException(e);
		} finally {
			try {
				if (outputStream != null)
					outputStream.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Runs on the UI thread. loggedIn becomes true only on a pass that reaches applyCredentials.
	 */
	static class LoginRunnable implements Runnable {

		ZCodeGallery gallery;
		boolean loggedIn;

		private final Shell shell;

		LoginRunnable(ZCodeGallery gallery, Shell shell) {
			this.gallery = gallery;
			this.shell = shell;
		}

		public void run() {
			// toggle is read once, so a change to it during the loop does not affect this run.
			int toggle = CodeGalleryViewPart.toggle;
			String registerUrl = null;
			// A failed lookup leaves registerUrl null, so the dialog shows no registration link.
			try {
				registerUrl = this.gallery.getProperties().getRegisterURL();
			} catch (RemoteException e) {
			}
			boolean success = false;
			LoginDialog dialog = new LoginDialog(shell, registerUrl);
			String username = null;
			String password = null;
			// The same dialog is reopened on each pass. A status queued with setPendingStatus
			// after a failed try is shown when open runs again.
			while (!success) {
				dialog.open();
				if (dialog.getReturnCode() != Dialog.OK) {
					if (toggle == 0) {
						return;
					}
				}
				username = dialog.getUsername();
				password = dialog.getPassword();
				try {
					success = gallery.validateLoginData(username, password);
					if (!success) {
						StatusInfo info = new StatusInfo();
						info.setError(CodeGalleryMessages.getString("CodeGalleryViewPart_Invalid_Login"));
						dialog.setPendingStatus(info);
						// When toggle is zero, invalid credentials skip the rest of the pass and
						// the dialog reopens with the invalid-login error.
						if (toggle == 0) {
							continue;
						}
					}
					// Credentials are saved only after successful validation and only if the
					// remember box was checked when the dialog closed.
					if (success && dialog.shouldRemember()) {
						saveCredentials(gallery, username, password);
					}
					applyCredentials(gallery, username, password);
					loggedIn = true;
				} catch (RemoteException e) {
					if (e.getCause() != null) {
						if (e.getCause() instanceof UnknownHostException) {
							StatusInfo info = new StatusInfo();
							info.setError(CodeGalleryMessages.getString("CodeGalleryContentHandler_Con_Err_Msg") +
									gallery.endpointString());
							dialog.updateStatus(info);
						}
					}
				}
			}
		}

		public boolean isLoggedIn() {
			return loggedIn;
		}

	}

}
