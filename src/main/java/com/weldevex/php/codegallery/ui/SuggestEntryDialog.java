/*
 * Dialog that lets the user pick a gallery and one of its categories, then stores both names when
 * OK is pressed so the caller can read them back. The gallery combo is filled once from the
 * manager's gallery names, leaving out the user gallery's name. Each gallery selection reloads the
 * category combo through updateCategories and runs validate again. Category loading runs on the
 * display thread, may ask for a login, and fills the combo from the gallery's skeleton. The name
 * fields are set only in okPressed, so the getters return null before then unless setGalleryName
 * was called.
 */
package com.weldevex.php.codegallery.ui;

import com.weldevex.php.codegallery.CodeGalleryManager;
import com.weldevex.php.codegallery.CodeGalleryMessages;
import com.weldevex.php.codegallery.ZCodeGallery;
import com.weldevex.php.codegallery.model.LeafEntry;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.php.internal.ui.Logger;
import org.eclipse.php.internal.ui.util.StatusInfo;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class SuggestEntryDialog extends StatusDialog {
	private Combo galleryCombo;
	Combo categoryCombo;
	private String galleryName;
	private String categoryName;
	private LeafEntry leafEntry;

	public SuggestEntryDialog(Shell parent) {
		super(parent);
		// Adds maximize and resize to the default shell style, so the dialog can be enlarged.
		setShellStyle(getShellStyle() | SWT.MAX | SWT.RESIZE);
		setTitle(CodeGalleryMessages
				.getString("SuggestEntryDialog_Title")); //$NON-NLS-1$
	}

	protected Control createDialogArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.RESIZE);
		GridLayout layout = new GridLayout(1, false);
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		Composite inner = new Composite(composite, SWT.RESIZE);
		GridLayout gridLayout = new GridLayout(2, false);
		inner.setLayout(gridLayout);
		inner.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label label = new Label(inner, SWT.NONE);
		label.setText(CodeGalleryMessages
				.getString("SuggestEntryDialog_Code_Gallery_Label")); //$NON-NLS-1$

		// This one GridData, with a 250-pixel width hint, is used by both combos.
		GridData data = new GridData();
		data.widthHint = 250;

		galleryCombo = new Combo(inner, SWT.READ_ONLY);
		galleryCombo.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				updateCategories();
				validate();
			}
		});
		galleryCombo.setLayoutData(data);

		// Keeps every gallery name except the user gallery's, in the same order: sources [User, A,
		// B] become items [A, B]; 5 is only the starting capacity.
		final List names = new ArrayList(5);
		String[] sources = CodeGalleryManager.getInstance().getGalleryNames();
		for (int i = 0; i < sources.length; i++) {
			if (!sources[i].equals(CodeGalleryMessages
					.getString("UserCodeGallery_Name"))) //$NON-NLS-1$
				names.add(sources[i]);
		}

		String[] items = new String[names.size()];
		names.toArray(items);
		galleryCombo.setItems(items);
		// With no items, select(0) has no effect and the selection index stays -1, so
		// updateCategories then looks up a gallery named "".
		galleryCombo.select(0);

		label = new Label(inner, SWT.NONE);
		label.setText(CodeGalleryMessages
				.getString("SuggestEntryDialog_Category_Label_Text")); //$NON-NLS-1$

		categoryCombo = new Combo(inner, SWT.READ_ONLY);
		categoryCombo.setLayoutData(data);

		// Must run after categoryCombo exists, because both updateCategories and validate read it.
		updateCategories();
		validate();

		return composite;
	}

	/**
	 * Blank or whitespace-only category text, such as "  ", gives an error status; otherwise a
	 * fresh OK status clears any earlier error.
	 */
	protected void validate() {
		StatusInfo status = new StatusInfo();

		if (categoryCombo.getText().trim().length() == 0)
			status.setError(CodeGalleryMessages
					.getString("SuggestEntryDialog.4")); //$NON-NLS-1$

		updateStatus(status);
	}

	/**
	 * Reads the selections before super.okPressed closes the dialog and disposes the combos; an
	 * empty selection is stored as "".
	 */
	protected void okPressed() {
		if (galleryCombo.getSelectionIndex() != -1)
			galleryName = galleryCombo.getItem(galleryCombo.getSelectionIndex());
		else
			galleryName = ""; //$NON-NLS-1$

		if (categoryCombo.getSelectionIndex() != -1)
			categoryName = categoryCombo.getItem(categoryCombo
					.getSelectionIndex());
		else
			categoryName = ""; //$NON-NLS-1$
		super.okPressed();
	}

	public void setLeafEntry(LeafEntry leafEntry) {
		this.leafEntry = leafEntry;
	}

	public String getGalleryName() {
		return galleryName;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setGalleryName(String galleryName) {
		this.galleryName = galleryName;
	}

	/**
	 * Looks up the selected gallery by name; if the manager returns null, the category combo keeps
	 * its current items.
	 */
	final void updateCategories() {
		final String name;
		if (galleryCombo.getSelectionIndex() != -1)
			name = galleryCombo.getItem(galleryCombo.getSelectionIndex());
		else
			name = ""; //$NON-NLS-1$

		final ZCodeGallery gallery = CodeGalleryManager
				.getInstance().getGallery(name);
		if (gallery != null) {
			Runnable run = new Runnable() {
				public void run() {
					// none of the previous gallery's categories stay
					categoryCombo.removeAll();
					// A refused login leaves the combo empty, so the validate call that follows
					// reports an error.
					if (!LoginActivator.login(gallery, Display.getDefault()
							.getActiveShell()))
						return;
					String[] categories = new String[0];
					try {
						gallery.loadSkeleton();
						categories = gallery.getCategory(new String[0])
								.getCategories();
						categoryCombo.setItems(categories);
					} catch (RemoteException e) {
						Logger.logException(e);
					}
					// selects the default first entry for the category combo:
					categoryCombo.select(0);
				}
			};
			// syncExec runs the loader on the UI thread and waits for it to finish, so the combo
			// is filled before validate runs.
			Display.getDefault().syncExec(run);
		}
	}
}
