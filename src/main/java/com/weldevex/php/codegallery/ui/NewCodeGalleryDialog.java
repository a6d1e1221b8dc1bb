/*
 * Asks for a code gallery URL, connects to it and records the gallery as one XML element in
 * codegallery.xml inside the gallery's directory. okPressed builds a ZCodeGallery over an Axis
 * Service, fetches its properties and opens a LoginDialog if the gallery needs a login. It then
 * writes the element and closes. Any failure shows an error status and leaves the dialog open for
 * another try. getGallery returns the gallery object created by the last OK press, even when that
 * press failed.
 */
package com.weldevex.php.codegallery.ui;

import com.weldevex.php.codegallery.CodeGalleryMessages;
import com.weldevex.php.codegallery.ZCodeGallery;
import com.weldevex.php.codegallery.services.CodeGalleryProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.rmi.RemoteException;

import org.apache.axis.client.Service;
import org.apache.axis.utils.XMLUtils;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.php.internal.ui.util.StatusInfo;
import org.eclipse.php.internal.ui.wizards.fields.DialogField;
import org.eclipse.php.internal.ui.wizards.fields.IDialogFieldListener;
import org.eclipse.php.internal.ui.wizards.fields.LayoutUtil;
import org.eclipse.php.internal.ui.wizards.fields.StringDialogField;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class NewCodeGalleryDialog extends StatusDialog {

	private StringDialogField urlField;
	private ZCodeGallery gallery;

	public NewCodeGalleryDialog(Shell parent, boolean editing) {
		super(parent);
		this.setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX);
		setTitle(editing ? CodeGalleryMessages.getString("NewCodeGalleryDialog_Edit_Title") : //$NON-NLS-1$
				CodeGalleryMessages.getString("NewCodeGalleryDialog_New_Title")); //$NON-NLS-1$
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		// The dialog area is built before the button bar, so the validate call in createDialogArea
		// cannot disable OK. OK stays disabled here until the first edit updates the status.
		getButton(IDialogConstants.OK_ID).setEnabled(false);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// main container
		Composite container = new Composite(parent, SWT.RESIZE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
		layout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
		layout.verticalSpacing = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING);
		layout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
		container.setLayout(layout);
		GridData data = new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_FILL
				| GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_BEGINNING);
		data.widthHint = 320;
		container.setLayoutData(data);

		urlField = new StringDialogField();
		urlField.setLabelText(CodeGalleryMessages.getString("NewCodeGalleryDialog_URL_Label")); //$NON-NLS-1$
		urlField.setDialogFieldListener(new IDialogFieldListener() {
			public void dialogFieldChanged(DialogField field) {
				validate();
			}
		});
		urlField.doFillIntoGrid(container, 2);
		urlField.postSetFocusOnDialogField(parent.getDisplay());
		LayoutUtil.setHorizontalGrabbing(urlField.getTextControl(null));

		applyDialogFont(container);
		// Sets the initial error for the empty field so the status line shows it from the start.
		validate();
		return container;
	}

	protected void validate() {
		StatusInfo status = new StatusInfo();
		// Because of trim, a URL of only spaces counts as empty. okPressed still uses the
		// untrimmed text.
		if (urlField.getText().trim().length() == 0) {
			status.setError(CodeGalleryMessages.getString("NewCodeGalleryDialog_Url_Field_Error_Text")); //$NON-NLS-1$
		}
		updateStatus(status);
	}

	@Override
	protected void okPressed() {
		// Re-checks the field so a blank URL never reaches the URL constructor.
		validate();
		if (getStatus().getSeverity() == IStatus.ERROR) {
			return;
		}
		String urlStr = urlField.getText();
		try {
			URL url = new URL(urlStr);
			Service service = new Service();
			gallery = new ZCodeGallery(url, service);

			// The finally block below restores the arrow cursor on every exit path, including the
			// early return after the login is cancelled.
			getShell().setCursor(Display.getDefault().getSystemCursor(SWT.CURSOR_WAIT));

			CodeGalleryProperties properties = gallery.getProperties();
			if (properties.isNeedsLogin()) {
				String registerUrl = null;
				try {
					// A second properties lookup supplies the registration link. If it fails, the
					// link is simply left out.
					registerUrl = gallery.getProperties().getRegisterURL();
				} catch (RemoteException e) {
				}
				LoginDialog dialog = new LoginDialog(getShell(), registerUrl);
				dialog.open();
				// Cancelling the login returns without closing, so the dialog stays open. The
				// credentials only become gallery headers and are not saved to the .login file.
				if (dialog.getReturnCode() == IDialogConstants.OK_ID) {
					String username = dialog.getUsername();
					String password = dialog.getPassword();
					gallery.setHeader(null, "username", username);
					gallery.setHeader(null, "password", password);
				} else {
					return;
				}
			}
			String galleryName = properties.getGalleryName();
			boolean supportsRating = properties.isAcceptsRating();
			boolean supportsSuggestions = properties.isAcceptsSuggest();
			// add the entry to the persistent store for this code gallery
			String entry = new StringBuilder("<codegallery name=\"") //$NON-NLS-1$
					.append(XMLUtils.xmlEncodeString(galleryName)).append("\" url=\"") //$NON-NLS-1$
					.append(XMLUtils.xmlEncodeString(urlStr)).append("\" support_rating=\"") //$NON-NLS-1$
					.append(supportsRating).append("\" support_suggestions=\"") //$NON-NLS-1$
					.append(supportsSuggestions).append("\"/>").toString(); //$NON-NLS-1$
			// the gallery's own dir, which the gallery keeps inside the state folder
			IPath stateFolder = gallery.getGalleryDir();
			File stateFolderFile = stateFolder.toFile();
			if (!stateFolderFile.exists())
				stateFolderFile.mkdirs();
			File xmlFile = stateFolder.append("codegallery.xml").toFile(); //$NON-NLS-1$
			// createNewFile does nothing if the file already exists. FileOutputStream truncates it
			// anyway, so the file holds exactly the one new element.
			xmlFile.createNewFile();
			OutputStream outputStream = new FileOutputStream(xmlFile);
			try {
				// The stream is closed even if the write fails. The exception then goes to the
				// general error handler below.
				outputStream.write(entry.getBytes("UTF8")); //$NON-NLS-1$
			} finally {
				outputStream.close();
			}
			// The dialog closes with OK only after the file has been written.
			super.okPressed();
		} catch (UnknownHostException e) {
			StatusInfo status = new StatusInfo();
			status.setError(CodeGalleryMessages.getString("NewCodeGalleryDialog_Invalid_Url_Error")); //$NON-NLS-1$
			updateStatus(status);
		} catch (MalformedURLException e) {
			StatusInfo status = new StatusInfo();
			status.setError(CodeGalleryMessages.getString("NewCodeGalleryDialog_Invalid_Url_Error")); //$NON-NLS-1$
			updateStatus(status);
		} catch (Exception e) {
			StatusInfo status = new StatusInfo();
			e.printStackTrace();
			status.setError(CodeGalleryMessages.getString("NewCodeGalleryDialog_GeneralError")); //$NON-NLS-1$
			updateStatus(status);
		} finally {
			try {
				// The exception is ignored so that a failure to restore the cursor, for example
				// after the shell has closed, cannot escape okPressed.
				getShell().setCursor(Display.getDefault().getSystemCursor(SWT.CURSOR_ARROW));
			} catch (Exception e) {
			}
		}
	}

	public ZCodeGallery getGallery() {
		return gallery;
	}
}
