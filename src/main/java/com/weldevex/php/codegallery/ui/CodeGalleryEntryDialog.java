/*
 * Dialog for creating or editing a user code snippet with a name, author, description and PHP
 * code. Every edit to the name, author or code reruns validate, which updates the dialog status
 * and with it the OK button. Callers pass an existing entry through setEntry before the dialog
 * area is built, and its values prefill the fields. Pressing OK stores a new LeafEntry in the
 * field, which getEntry returns.
 */
package com.weldevex.php.codegallery.ui;

import com.weldevex.php.codegallery.CodeGalleryManager;
import com.weldevex.php.codegallery.CodeGalleryMessages;
import com.weldevex.php.codegallery.model.IEntry;
import com.weldevex.php.codegallery.model.LeafEntry;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.php.internal.ui.editor.PHPSourceViewer;
import org.eclipse.php.internal.ui.util.StatusInfo;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class CodeGalleryEntryDialog extends StatusDialog {

	protected Text nameText;

	protected Text descriptionText;

	protected Text authorText;

	protected PHPSourceViewer codeViewer;

	/**
	 * Null means a new entry is being created. When set before the dialog opens, it prefills the
	 * fields and exempts the name from the duplicate check.
	 */
	protected LeafEntry entry;

	public CodeGalleryEntryDialog(Shell parentShell, boolean edit) {
		super(parentShell);
		// Adds maximize and resize to the default shell style so the code area can grow.
		setShellStyle(getShellStyle() | SWT.MAX | SWT.RESIZE);
		if (edit) {
			setTitle(CodeGalleryMessages.getString("CodeGalleryEntryDialog_Edit_Title")); //$NON-NLS-1$
			if (CodeGalleryViewPart.toggle == 0)
				return;
		}
		setTitle(CodeGalleryMessages.getString("CodeGalleryEntryDialog_New_Title")); //$NON-NLS-1$
	}

	/**
	 * Creates the top level control for this dialog.
	 * 
	 * @param parent
	 *            the parent composite
	 * @return the top level control
	 */
	protected Control createDialogArea(Composite parent) {
		Composite top = new Composite(parent, SWT.RESIZE);

		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = convertVerticalDLUsToPixels(7);
		layout.marginWidth = convertHorizontalDLUsToPixels(7);
		layout.verticalSpacing = convertVerticalDLUsToPixels(4);
		layout.horizontalSpacing = convertHorizontalDLUsToPixels(4);
		top.setLayout(layout);

		top.setLayoutData(new GridData(GridData.FILL_BOTH));

		new Label(top, SWT.NONE)
				.setText(CodeGalleryMessages.getString("CodeGalleryEntryDialog_Name_Label")); //$NON-NLS-1$
		nameText = new Text(top, SWT.BORDER | SWT.SINGLE);
		nameText.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				validate();
			}

		});
		// The same GridData instance is shared by the name, author and description fields.
		GridData data = new GridData(GridData.GRAB_HORIZONTAL
				| GridData.HORIZONTAL_ALIGN_FILL
				| GridData.HORIZONTAL_ALIGN_BEGINNING
				| GridData.VERTICAL_ALIGN_BEGINNING);
		nameText.setLayoutData(data);

		new Label(top, SWT.NONE)
				.setText(CodeGalleryMessages.getString("CodeGalleryEntryDialog_Author_Label")); //$NON-NLS-1$

		authorText = new Text(top, SWT.BORDER | SWT.SINGLE);
		authorText.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				validate();
			}

		});
		authorText.setLayoutData(data);

		new Label(top, SWT.NONE)
				.setText(CodeGalleryMessages.getString("CodeGalleryEntryDialog_Description_Label")); //$NON-NLS-1$
		descriptionText = new Text(top, SWT.BORDER | SWT.SINGLE);
		descriptionText.setLayoutData(data);

		new Label(top, SWT.NONE)
				.setText(CodeGalleryMessages.getString("CodeGalleryEntryDialog_Code_Label")); //$NON-NLS-1$
		codeViewer = new PHPSourceViewer(top, SWT.NONE);
		codeViewer.setEditable(true);
		GridData gridData = new GridData(GridData.FILL_BOTH
				| GridData.HORIZONTAL_ALIGN_BEGINNING
				| GridData.VERTICAL_ALIGN_BEGINNING);
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		// The size hints give the code viewer a starting area of 400 by 250 pixels; it then grows
		// with the dialog because it grabs excess space in both directions.
		gridData.widthHint = 400;
		gridData.heightHint = 250;
		// Spanning both columns puts the viewer on its own row below its label, across the full
		// width.
		gridData.horizontalSpan = 2;
		codeViewer.setLayoutData(gridData);
		codeViewer.getTextWidget().addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				validate();
			}

		});

		applyDialogFont(top);
		// Prefilling only works if setEntry was called before the dialog area is created. A null
		// description is shown as an empty field.
		if (entry != null) {
			nameText.setText(entry.getName());
			descriptionText.setText(entry.getDescription() == null ? "" : //$NON-NLS-1$
					entry.getDescription());
			authorText.setText(entry.getAuthor());
			codeViewer.setText(entry.getCode());
		}

		// Runs once after prefilling so the starting status matches the initial contents; for
		// example, a new entry starts with the empty-name error.
		validate();

		PlatformUI
				.getWorkbench()
				.getHelpSystem()
				.setHelp(top,
						"org.zend.php.help.creating_and_editing_code_gallery_entries"); //$NON-NLS-1$

		if (CodeGalleryMessages.enabled) {
			CodeGalleryViewPart.toggle++;
		}

		return top;
	}

	protected void validate() {
		// With toggle at zero, the first failing check is reported at once. Otherwise every check
		// runs and each failure overwrites the previous message, so the last one is shown: an
		// empty name plus empty code reports the code error.
		boolean stopAtFirstError = (CodeGalleryViewPart.toggle == 0);
		StatusInfo status = new StatusInfo();
		if (nameText.getText().trim().length() == 0) {
			status
					.setError(CodeGalleryMessages.getString("CodeGalleryEntryDialog_EmptyNameError")); //$NON-NLS-1$
			if (stopAtFirstError) {
				updateStatus(status);
				return;
			}
		}
		// The duplicate-name check applies only to new entries, so an edited entry may keep its
		// own name.
		if (entry == null
				&& CodeGalleryManager.getInstance().hasUserEntry(
						nameText.getText().trim())) {
			status
					.setError(CodeGalleryMessages.getString("CodeGalleryEntryDialog_NameExistError")); //$NON-NLS-1$
			if (stopAtFirstError) {
				updateStatus(status);
				return;
			}
		}
		if (authorText.getText().trim().length() == 0) {
			status
					.setError(CodeGalleryMessages.getString("CodeGalleryEntryDialog_EmptyAuthorError")); //$NON-NLS-1$
			if (stopAtFirstError) {
				updateStatus(status);
				return;
			}
		}
		if (codeViewer.getText().trim().length() == 0) {
			status
					.setError(CodeGalleryMessages.getString("CodeGalleryEntryDialog_EmptyCodeError")); //$NON-NLS-1$
		}
		updateStatus(status);
	}

	protected void okPressed() {
		validate();
		// Validates again so OK never closes the dialog while an error stands; on error the dialog
		// simply stays open.
		if (getStatus().getSeverity() == IStatus.ERROR) {
			return;
		}

		// Name, author and code are stored untrimmed, although validation checked their trimmed
		// forms.
		String name = nameText.getText();
		String author = authorText.getText();
		String desc = descriptionText.getText();
		String code = codeViewer.getText();
		if (entry != null) {
			String createDate = entry.getCreationDate();
			entry = new LeafEntry(name, desc, code, author, true);
			entry.setCreationDate(createDate);
			if (CodeGalleryViewPart.toggle == 0) {
				super.okPressed();
				return;
			}
		}
		entry = new LeafEntry(name, desc, code, author, true);

		super.okPressed();
	}

	public IEntry getEntry() {
		return entry;
	}

	public void setEntry(LeafEntry entry) {
		this.entry = entry;
	}

}
