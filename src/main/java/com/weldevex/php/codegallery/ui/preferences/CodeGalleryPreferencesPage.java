/*
 * Registers the code gallery list as a workbench preference page: the block supplies the controls,
 * and the page links visibility, OK and the status line to it. Each time the page is shown, the
 * block refills its galleries from the manager. On OK the plugin preferences are saved before the
 * block writes its gallery string into the same store. When the plugin reports its galleries as
 * not loaded, a warning is posted to the status line after the control is built.
 */
package com.weldevex.php.codegallery.ui.preferences;

import com.weldevex.php.codegallery.CodeGalleryMessages;
import com.weldevex.php.codegallery.CodeGalleryPlugin;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.php.internal.ui.util.StatusInfo;
import org.eclipse.php.internal.ui.util.StatusUtil;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

public class CodeGalleryPreferencesPage extends PreferencePage implements IWorkbenchPreferencePage {
	public final static String PAGE_ID = "com.weldevex.php.codegallery.preferences.CodeGalleryPreferencesPage"; //$NON-NLS-1$

	private CodeGalleryPreferencesBlock fBlock;

	public CodeGalleryPreferencesPage() {
		super();
		setPreferenceStore(CodeGalleryPlugin.getDefault().getPreferenceStore());
		// Built as editable, so double-clicking an entry opens the edit dialog.
		fBlock= new CodeGalleryPreferencesBlock(true, null);
		setTitle(CodeGalleryMessages.getString("CodeGalleryPreferencesPage_Code_Gallery_Title")); //$NON-NLS-1$
		// No Defaults or Apply buttons; the gallery string is written to the store only in
		// performOk.
		noDefaultAndApplyButton();
	}

	public void createControl(Composite ancestor) {
		super.createControl(ancestor);

		if (!CodeGalleryPlugin.getDefault().isGalleryLoaded()) {
			// Deferred with asyncExec so that the warning is applied after createControl has
			// finished building the page.
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					StatusInfo error = new StatusInfo (IStatus.WARNING, CodeGalleryMessages.getString("PreferencePage.license_error")); //$NON-NLS-1$
					StatusUtil.applyToStatusLine(CodeGalleryPreferencesPage.this, error);
				}
			});
		}
	}

	protected Control createContents(Composite parent) {
		Control result= fBlock.createControl(parent);
		Dialog.applyDialogFont(result);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "org.zend.php.help.code_gallery_preferences"); //$NON-NLS-1$
		return result;
	}

	/*
	 * @see IWorkbenchPreferencePage#init(IWorkbench)
	 */
	public void init(IWorkbench workbench) {}

	protected void performDefaults() {
		super.performDefaults();
	}

	public boolean performOk() {
		CodeGalleryPlugin.getDefault().savePluginPreferences();
		// The block always returns true, so OK is never refused here.
		return fBlock.savePreferences();
	}

	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible) {
			// Refills the list from the manager each time the page becomes visible.
			fBlock.reload();
		} else {
			super.setVisible(visible);
		}
	}
}
