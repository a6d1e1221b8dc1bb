/*
 * Action that asks the user for a gallery and category through SuggestEntryDialog, then passes the
 * selected entry to the manager as a suggestion for that place. The whole runnable runs under
 * BusyIndicator.showWhile, so the busy cursor covers the dialog's category loading. update
 * disables the action when the manager reports exactly one gallery name.
 */
package com.weldevex.php.codegallery.ui.actions;

import com.weldevex.php.codegallery.CodeGalleryManager;
import com.weldevex.php.codegallery.CodeGalleryMessages;
import com.weldevex.php.codegallery.CodeGalleryPlugin;
import com.weldevex.php.codegallery.model.LeafEntry;
import com.weldevex.php.codegallery.ui.CodeGalleryViewPart;
import com.weldevex.php.codegallery.ui.SuggestEntryDialog;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;

public class SuggestEntryAction extends UpdateAction {
	CodeGalleryViewPart viewPart;

	public SuggestEntryAction(CodeGalleryViewPart part) {
		viewPart = part;
		setText(CodeGalleryMessages.getString("CodeGalleryViewPart_Suggest_Action_Text")); //$NON-NLS-1$
		setImageDescriptor(CodeGalleryPlugin
				.getImageDescriptor("icons/new_category.gif")); //$NON-NLS-1$
	}

	public void release() {
	}

	public void run() {
		BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
			public void run() {
				SuggestEntryDialog dialog = new SuggestEntryDialog(viewPart
						.getSite().getShell());
				if (dialog.open() == Window.OK) {
					String galleryName = dialog.getGalleryName();
					String categoryName = dialog.getCategoryName();
					// After OK, okPressed has set galleryName to an item or to "", never null. The
					// selected entry is cast to LeafEntry, which throws a ClassCastException for
					// any other non-null type.
					if (galleryName != null)
						CodeGalleryManager.getInstance().suggestSnippet(
								galleryName, categoryName,
								(LeafEntry) viewPart.getSelectedEntry());
				}
			}
		});
	}

	public void update() {
		String[] galleryNames = CodeGalleryManager.getInstance()
				.getGalleryNames();
		// Exactly one gallery name disables the action; zero names, or two or more, enable it.
		setEnabled(galleryNames.length != 1);
	}
}
