/*
 * A StatusDialog that collects a username and password, can show a link to a registration page,
 * and records whether to remember the credentials. Each edit in either field reaches validate
 * through IncludesMappingInputAdapter. validate builds an error status, and StatusDialog's
 * updateStatus uses it to enable or disable OK. Callers read getUsername, getPassword and
 * shouldRemember after open returns. A caller can queue an error with setPendingStatus so it is
 * shown on the next open.
 */
package com.weldevex.php.codegallery.ui;

import com.weldevex.php.codegallery.CodeGalleryMessages;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.php.internal.ui.Logger;
import org.eclipse.php.internal.ui.util.StatusInfo;
import org.eclipse.php.internal.ui.wizards.fields.DialogField;
import org.eclipse.php.internal.ui.wizards.fields.IDialogFieldListener;
import org.eclipse.php.internal.ui.wizards.fields.LayoutUtil;
import org.eclipse.php.internal.ui.wizards.fields.PasswordDialogField;
import org.eclipse.php.internal.ui.wizards.fields.StringDialogField;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;

public class LoginDialog extends StatusDialog {

	private StringDialogField usernameField;
	private PasswordDialogField passwordField;
	private Button rememberButton;
	private boolean remember;

	/**
	 * Stays true until the first updateButtonsEnableState call, which then forces OK off so the
	 * empty form cannot be submitted before any input.
	 */
	boolean initialButtonState = true;
	String registerUrl;

	private IStatus pendingStatus;

	public LoginDialog(Shell shell, String registerUrl) {
		super(shell);
		setTitle(CodeGalleryMessages.getString("LoginDialog_title"));
		this.registerUrl = registerUrl;
	}

	/**
	 * The field is created in createDialogArea, so calling this before the dialog has been created
	 * throws NullPointerException.
	 */
	public String getUsername() {
		return usernameField.getText();
	}

	public String getPassword() {
		return passwordField.getText();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);

		// The link and separator appear only for a non-empty URL. A null URL from a failed lookup
		// hides them.
		if (registerUrl != null && registerUrl.length() > 0) {

			Link link = new Link(composite, SWT.NONE);
			link.setText(CodeGalleryMessages.getString("LoginDialog.1")); //$NON-NLS-1$
			link.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					IWebBrowser browserSupport;
					try {
						browserSupport = PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser();
						// A malformed registerUrl makes the URL constructor throw. The exception
						// is logged and the click does nothing visible.
						browserSupport.openURL(new URL(registerUrl));
					} catch (MalformedURLException e1) {
						Logger.logException(e1);
					} catch (PartInitException e2) {
						Logger.logException(e2);
					}
				}
			});

			GridData gd = new GridData();
			gd.grabExcessHorizontalSpace = true;
			gd.horizontalAlignment = GridData.FILL;
			new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(gd);

		}

		IncludesMappingInputAdapter adapter = new IncludesMappingInputAdapter(this);
		usernameField = new StringDialogField();
		usernameField.setLabelText(CodeGalleryMessages.getString("LoginDialog_uname"));
		usernameField.setDialogFieldListener(adapter);

		passwordField = new PasswordDialogField();
		passwordField.setDialogFieldListener(adapter);
		passwordField.setLabelText(CodeGalleryMessages.getString("LoginDialog_pass"));

		Composite fieldsComposite = new Composite(composite, SWT.NONE);

		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		// Each field is filled across all three columns, so the username and password each take
		// one full row.
		layout.numColumns = 3;
		fieldsComposite.setLayout(layout);

		usernameField.doFillIntoGrid(fieldsComposite, 3);
		passwordField.doFillIntoGrid(fieldsComposite, 3);
		LayoutUtil.setHorizontalGrabbing(usernameField.getTextControl(null));
		// The width is 45 average characters of the dialog font, converted to pixels.
		LayoutUtil.setWidthHint(usernameField.getTextControl(null), convertWidthInCharsToPixels(45));
		usernameField.postSetFocusOnDialogField(parent.getDisplay());

		rememberButton = new Button(fieldsComposite, SWT.CHECK);
		rememberButton.setText(CodeGalleryMessages.getString("LoginDialog.4")); //$NON-NLS-1$
		// Starts checked, so by default LoginActivator saves credentials after a successful login.
		rememberButton.setSelection(true);

		applyDialogFont(composite);
		PlatformUI.getWorkbench().getHelpSystem()
				.setHelp(composite, "org.zend.php.help.interacting_with_code_gallery_sites"); //$NON-NLS-1$
		return composite;
	}

	@Override
	protected void updateButtonsEnableState(IStatus status) {
		super.updateButtonsEnableState(status);
		// Only the first call overrides the state chosen by super. Later status changes enable or
		// disable OK normally.
		if (initialButtonState) {
			Button okButton = getButton(IDialogConstants.OK_ID);
			okButton.setEnabled(false);
			initialButtonState = false;
		}
	}

	@Override
	public int open() {
		// create() builds the shell before open so updateStatus has controls to update.
		// Window.open creates a shell only when none exists, so this step is not repeated. The
		// pending status is cleared so it is shown only once.
		create();
		if (pendingStatus != null) {
			updateStatus(pendingStatus);
			pendingStatus = null;
		}
		return super.open();
	}

	@Override
	public boolean close() {
		// The checkbox state is copied before super.close disposes the button, because
		// shouldRemember is called after the dialog has closed.
		this.remember = rememberButton.getSelection();
		return super.close();
	}

	final void validate() {
		StatusInfo status = new StatusInfo();
		String username = usernameField.getText();
		String password = passwordField.getText();
		if (username.length() == 0) {
			status.setError(CodeGalleryMessages.getString("LoginDialog_uname_err"));
			// When toggle is zero, an empty username is reported on its own and the password is
			// not checked. Otherwise the password check also runs on the same status.
			if (CodeGalleryViewPart.toggle == 0) {
				updateStatus(status);
				return;
			}
		}

		if (password.length() == 0) {
			status.setError(CodeGalleryMessages.getString("LoginDialog_pass_err"));
		}
		updateStatus(status);
	}

	@Override
	public void updateStatus(IStatus status) {
		super.updateStatus(status);
	}

	@Override
	protected void configureShell(Shell shl) {
		super.configureShell(shl);
	}

	public boolean shouldRemember() {
		return this.remember;
	}

	public void setPendingStatus(IStatus status) {
		pendingStatus = status;
	}

	private static class IncludesMappingInputAdapter implements IDialogFieldListener {

		final LoginDialog dialog;

		private IncludesMappingInputAdapter(LoginDialog dialog) {
			this.dialog = dialog;
		}

		/**
		 * Any change in either field triggers a full validation of both fields.
		 */
		public void dialogFieldChanged(DialogField field) {
			dialog.validate();
		}
	}

	/**
	 * Opens the dialog on its own with a new Shell and uses the message text for "LoginDialog.7"
	 * as the registration URL.
	 */
	public static void main(String[] args) {
		LoginDialog dialog = new LoginDialog(new Shell(), CodeGalleryMessages.getString("LoginDialog.7")); //$NON-NLS-1$
		dialog.open();

	}
}
