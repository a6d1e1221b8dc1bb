/*
 * Action that invalidates the selected gallery and refreshes the view. It is enabled only when the
 * selected entry is a ZCodeGallery that is not a UserCodeGallery, while run checks only for
 * ZCodeGallery. Any other selection makes run do nothing.
 */
package com.weldevex.php.codegallery.ui.actions;

import com.weldevex.php.codegallery.CodeGalleryMessages;
import com.weldevex.php.codegallery.CodeGalleryPlugin;
import com.weldevex.php.codegallery.UserCodeGallery;
import com.weldevex.php.codegallery.ZCodeGallery;
import com.weldevex.php.codegallery.ui.CodeGalleryViewPart;

public class SyncAction extends UpdateAction {
	CodeGalleryViewPart viewPart;

	public SyncAction(CodeGalleryViewPart part) {
		viewPart = part;
		setImageDescriptor(CodeGalleryPlugin
				.getImageDescriptor("icons/elcl16/synch.gif")); //$NON-NLS-1$
		setDisabledImageDescriptor(CodeGalleryPlugin
				.getImageDescriptor("icons/dlcl16/synch.gif")); //$NON-NLS-1$
		setToolTipText(CodeGalleryMessages
				.getString("CodeGalleryViewPart_Sync_Action_Tooltip")); //$NON-NLS-1$
	}

	public void run() {
		Object selectedEntry = viewPart.getSelectedEntry();
		if (selectedEntry != null && selectedEntry instanceof ZCodeGallery) {
			((ZCodeGallery) selectedEntry).invalidate();
			// syncExec runs the refresh on the UI thread and waits for it, so run also works when
			// called from another thread.
			viewPart.getSite().getShell().getDisplay().syncExec(new Runnable() {
				public void run() {
					viewPart.getViewer().refresh();
				}
			});
		}
	}

	public void update() {
		boolean enabled = false;

		Object selectedEntry = viewPart.getSelectedEntry();
		if (selectedEntry != null)
			enabled = selectedEntry instanceof ZCodeGallery
					&& !(selectedEntry instanceof UserCodeGallery);
		this.setEnabled(enabled);
	}
}
