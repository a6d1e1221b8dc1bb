/*
 * Asks the user for a rating from 1 to 5 in a read-only combo. okPressed stores the chosen number
 * in selectedVote before closing, and getSelectedVote returns it once open has returned.
 */
package com.weldevex.php.codegallery.ui;

import com.weldevex.php.codegallery.CodeGalleryMessages;

import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class RateEntryDialog extends StatusDialog {

	private Combo combo;

	/**
	 * Stays 0 if the dialog is cancelled, because only okPressed sets it.
	 */
	int selectedVote;

	public RateEntryDialog(Shell parent) {
		super(parent);
		this.setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX);
		setTitle(CodeGalleryMessages.getString("SuggestAndVoteEntryDialog_Vote_Title"));
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// main container
		Composite container = new Composite(parent, SWT.RESIZE);
		GridLayout mainlayout = new GridLayout(1, false);
		container.setLayout(mainlayout);
		GridData data = new GridData(GridData.FILL_BOTH);
		container.setLayoutData(data);

		Composite comboContainer = new Composite(container, SWT.RESIZE);
		GridLayout innerLayout = new GridLayout(2, false);
		comboContainer.setLayout(innerLayout);
		comboContainer.setLayoutData(new GridData(GridData.FILL_BOTH));
		Label comboLabel = new Label(comboContainer, SWT.NONE);
		comboLabel.setText(CodeGalleryMessages.getString("SuggestAndVoteEntryDialog_Vote_Label_Text"));
		combo = new Combo(comboContainer, SWT.READ_ONLY);
		combo.setItems(new String[] { "1", "2", "3", "4", "5" });
		// Preselecting the first item means getSelectionIndex is never -1 at OK, so the default
		// vote is 1.
		combo.select(0);
		data = new GridData();
		data.widthHint = 50;
		combo.setLayoutData(data);

		// StatusDialog's own area is added inside the container below the combo row. The composite
		// it returns is not used.
		super.createDialogArea(container);
		return container;
	}

	protected void validate() {
	}

	@Override
	protected void okPressed() {
		// The chosen item's text is parsed as the vote, for example index 2 gives "3", which gives
		// 3. This is read before super.okPressed closes the dialog and disposes the combo.
		selectedVote = Integer.valueOf(combo.getItem(combo.getSelectionIndex()));
		super.okPressed();
	}

	public int getSelectedVote() {
		return this.selectedVote;
	}
}
