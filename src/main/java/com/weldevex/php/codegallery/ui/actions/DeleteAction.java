/*
 * Action that removes the selected user entry from the manager by name and refreshes the gallery
 * view. It is enabled only when the view has a selected tree item whose entry is a LeafEntry for
 * which isDirty returns true.
 */
package com.weldevex.php.codegallery.ui.actions;

import com.weldevex.php.codegallery.CodeGalleryManager;
import com.weldevex.php.codegallery.CodeGalleryMessages;
import com.weldevex.php.codegallery.model.LeafEntry;
import com.weldevex.php.codegallery.ui.CodeGalleryViewPart;

import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class DeleteAction extends UpdateAction {
	private CodeGalleryViewPart viewPart;

	public DeleteAction(CodeGalleryViewPart part) {
		viewPart = part;
		setText(CodeGalleryMessages.getString("CodeGalleryViewPart_Delete_Action_Tooltip")); //$NON-NLS-1$
		ISharedImages sharedImages = PlatformUI.getWorkbench()
				.getSharedImages();
		setImageDescriptor(sharedImages
				.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
		setDisabledImageDescriptor(sharedImages
				.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE_DISABLED));
	}

	/**
	 * Removal is keyed on the entry's name; the viewer is refreshed even when the selection is not
	 * a LeafEntry, and in that case nothing is removed.
	 */
	public void run() {
		Object selectedEntry = viewPart.getSelectedEntry();
		if (selectedEntry != null && selectedEntry instanceof LeafEntry) {
			CodeGalleryManager.getInstance().removeUserEntry(
					((LeafEntry) selectedEntry).getName());
		}
		viewPart.getViewer().refresh();
	}

	public void update() {
		boolean enabled = false;
		// Both conditions must hold; the instanceof test also rules out a null entry before the
		// cast.
		if (viewPart.getSelectedItem() != null
				&& viewPart.getSelectedEntry() instanceof LeafEntry) {
			enabled = ((LeafEntry) viewPart.getSelectedEntry()).isDirty();
		}
		setEnabled(enabled);
	}
}
