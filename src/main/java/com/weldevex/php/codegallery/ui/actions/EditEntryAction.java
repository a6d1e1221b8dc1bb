/*
 * Action that edits the selected leaf entry in a CodeGalleryEntryDialog and replaces the user
 * entry with the dialog's result. On OK with a non-null result, run removes the old entry by its
 * name, adds the new one, refreshes the viewer and selects the new entry. Cancel or a null result
 * changes nothing. update enables the action only for a selected tree item holding a LeafEntry for
 * which isDirty returns true.
 */
package com.weldevex.php.codegallery.ui.actions;

import com.weldevex.php.codegallery.CodeGalleryManager;
import com.weldevex.php.codegallery.CodeGalleryMessages;
import com.weldevex.php.codegallery.CodeGalleryPlugin;
import com.weldevex.php.codegallery.model.IEntry;
import com.weldevex.php.codegallery.model.LeafEntry;
import com.weldevex.php.codegallery.ui.CodeGalleryEntryDialog;
import com.weldevex.php.codegallery.ui.CodeGalleryViewPart;

import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.window.Window;

public class EditEntryAction extends UpdateAction {
	private CodeGalleryViewPart viewPart;

	public EditEntryAction(CodeGalleryViewPart part) {
		viewPart = part;
		setText(CodeGalleryMessages.getString("CodeGalleryViewPart_Edit_Action")); //$NON-NLS-1$
		setImageDescriptor(CodeGalleryPlugin
				.getImageDescriptor("icons/new_entry.gif")); //$NON-NLS-1$
	}

	public void release() {
	}

	public void run() {
		Object selectedEntry = viewPart.getSelectedEntry();
		if (selectedEntry != null && selectedEntry instanceof LeafEntry) {
			CodeGalleryEntryDialog dlg = new CodeGalleryEntryDialog(viewPart
					.getSite().getShell(), false);
			// Sets the dialog's entry to the selected LeafEntry before it opens.
			dlg.setEntry((LeafEntry) selectedEntry);
			int returnCode = dlg.open();
			if (returnCode == Window.OK) {
				IEntry newEntry = dlg.getEntry();
				if (newEntry != null) {
					// The removal runs before the add, so it can only match the old entry even
					// when the edited entry keeps the same name.
					CodeGalleryManager.getInstance().removeUserEntry(
							((LeafEntry) selectedEntry).getName());
					CodeGalleryManager.getInstance().addUserEntry(newEntry);
					viewPart.getViewer().refresh();
					// The selection path holds only the new entry, with no parent elements.
					viewPart.getViewer().setSelection(
							new TreeSelection(new TreePath(
									new Object[] { newEntry })));
				}
			}
		}
	}

	public void update() {
		boolean enabled = false;
		if (viewPart.getSelectedItem() != null
				&& viewPart.getSelectedEntry() instanceof LeafEntry) {
			enabled = ((LeafEntry) viewPart.getSelectedEntry()).isDirty();
		}
		setEnabled(enabled);
	}
}
