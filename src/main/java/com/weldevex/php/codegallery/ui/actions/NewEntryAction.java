/*
 * Action that opens a CodeGalleryEntryDialog with no preset entry and, if the user confirms and
 * the dialog returns an entry, adds that entry as a user entry and refreshes the gallery view.
 * update does nothing, so the action's enabled state never changes.
 */
package com.weldevex.php.codegallery.ui.actions;

import com.weldevex.php.codegallery.CodeGalleryManager;
import com.weldevex.php.codegallery.CodeGalleryMessages;
import com.weldevex.php.codegallery.CodeGalleryPlugin;
import com.weldevex.php.codegallery.model.IEntry;
import com.weldevex.php.codegallery.ui.CodeGalleryEntryDialog;
import com.weldevex.php.codegallery.ui.CodeGalleryViewPart;

import org.eclipse.jface.window.Window;

public class NewEntryAction extends UpdateAction {
	private CodeGalleryViewPart viewPart;

	public NewEntryAction(CodeGalleryViewPart part) {
		viewPart = part;
		setText(CodeGalleryMessages.getString("CodeGalleryViewPart_New_Entry_Action_Tooltip")); //$NON-NLS-1$
		setImageDescriptor(CodeGalleryPlugin
				.getImageDescriptor("icons/new_entry.gif")); //$NON-NLS-1$
	}

	public void release() {
	}

	public void run() {
		CodeGalleryEntryDialog dlg = new CodeGalleryEntryDialog(viewPart
				.getSite().getShell(), false);
		// open blocks until the dialog closes; only OK together with a non-null entry changes the
		// gallery.
		int returnCode = dlg.open();
		if (returnCode == Window.OK) {
			IEntry newEntry = dlg.getEntry();
			if (newEntry != null) {
				CodeGalleryManager.getInstance().addUserEntry(newEntry);
				viewPart.getViewer().refresh();
			}
		}
	}

	public void update() {
	}
}
