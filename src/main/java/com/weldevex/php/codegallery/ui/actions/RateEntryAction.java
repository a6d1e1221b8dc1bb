/*
 * Action that rates the selected tree entry. It builds the entry's name path from the tree items,
 * takes the owning gallery from the root item's data, and logs in if the gallery is locked. It
 * then passes the vote chosen in RateEntryDialog to the manager. The root item's text is left out
 * of the path: for root > Utils > Strings > trim, the path is [Utils, Strings, trim].
 */
package com.weldevex.php.codegallery.ui.actions;

import com.weldevex.php.codegallery.CodeGalleryManager;
import com.weldevex.php.codegallery.CodeGalleryMessages;
import com.weldevex.php.codegallery.CodeGalleryPlugin;
import com.weldevex.php.codegallery.ZCodeGallery;
import com.weldevex.php.codegallery.ui.CodeGalleryViewPart;
import com.weldevex.php.codegallery.ui.LoginActivator;
import com.weldevex.php.codegallery.ui.RateEntryDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.TreeItem;

public class RateEntryAction extends UpdateAction {
	private CodeGalleryViewPart viewPart;

	public RateEntryAction(CodeGalleryViewPart part) {
		viewPart = part;
		setText(CodeGalleryMessages.getString("CodeGalleryViewPart_Vote_Action_Text")); //$NON-NLS-1$
		setImageDescriptor(CodeGalleryPlugin
				.getImageDescriptor("icons/new_category.gif")); //$NON-NLS-1$
	}

	public void release() {
	}

	public void run() {
		// Needs a selected tree item; a null item fails at the first getParentItem call.
		TreeItem item = viewPart.getSelectedItem();
		List names = new ArrayList(5);

		// collect the path up to, but not including, the gallery root item
		while (item.getParentItem() != null) {
			names.add(item.getText());
			item = item.getParentItem();
		}
		// Items were collected from the leaf upward, so reversing gives root-to-leaf order.
		Collections.reverse(names);
		String[] qualifiedName = new String[names.size()];
		names.toArray(qualifiedName);

		// After the loop, item is the root item, and its data must be a ZCodeGallery or the cast
		// throws a ClassCastException.
		ZCodeGallery gallery = (ZCodeGallery) item.getData();
		gallery.loadSkeleton();
		if (gallery.isLocked()) {
			// A refused login ends the action without showing the rating dialog.
			if (!LoginActivator.login(gallery, viewPart.getSite()
					.getShell()))
				return;
		}
		RateEntryDialog dialog = new RateEntryDialog(viewPart.getSite()
				.getShell());
		// Cancelling the dialog sends no vote.
		if (dialog.open() == Window.OK) {
			int selectedVote = dialog.getSelectedVote();
			CodeGalleryManager.getInstance().rateSnippet(gallery,
					qualifiedName, selectedVote);
		}

	}

	public void update() {
	}
}
