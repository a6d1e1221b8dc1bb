/*
 * Toolbar action that opens the preferences dialog on the code gallery preference page, filtered
 * so that only that page is listed. update does nothing, so the action's enabled state never
 * changes.
 */
package com.weldevex.php.codegallery.ui.actions;

import com.weldevex.php.codegallery.CodeGalleryMessages;
import com.weldevex.php.codegallery.CodeGalleryPlugin;
import com.weldevex.php.codegallery.ui.CodeGalleryViewPart;
import com.weldevex.php.codegallery.ui.preferences.CodeGalleryPreferencesPage;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.ui.dialogs.PreferencesUtil;

public class NewCodeGalleryAction extends UpdateAction {
	private MenuManager menuManager;
	private CodeGalleryViewPart viewPart;

	public NewCodeGalleryAction(CodeGalleryViewPart part) {
		viewPart = part;
		setToolTipText(CodeGalleryMessages
				.getString("CodeGalleryViewPart_Configure_Action_Tooltip")); //$NON-NLS-1$
		setImageDescriptor(CodeGalleryPlugin
				.getImageDescriptor("icons/configure_galleries.gif")); //$NON-NLS-1$
	}

	/**
	 * Nulling the field after disposing it makes any later dispose call do nothing.
	 */
	public void dispose() {
		if (menuManager != null) {
			menuManager.dispose();
			menuManager = null;
		}
	}

	public void run() {
		// PAGE_ID selects the page, the one-element array limits the dialog to that page, and the
		// last null passes no data to the page.
		PreferencesUtil
				.createPreferenceDialogOn(viewPart.getSite().getShell(),
						CodeGalleryPreferencesPage.PAGE_ID,
						new String[] { CodeGalleryPreferencesPage.PAGE_ID },
						null).open();
	}

	public void update() {
	}
}
