/*
 * Extends the workbench pattern filter so that an element also matches when the label of its
 * direct parent matches. This keeps every article under a matching category visible.
 */
package com.weldevex.php.codegallery.ui;

import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ui.dialogs.PatternFilter;

/**
 * Filter the articles which match the pattern and the categories which match
 * the pattern
 */
public class CGPatternFilter extends PatternFilter {

	/**
	 * Assumes a tree viewer whose content provider is an ITreeContentProvider and whose label
	 * provider is an ILabelProvider. Any other viewer fails the casts.
	 */
	protected boolean isLeafMatch(Viewer viewer, Object element) {
		if (super.isLeafMatch(viewer, element)) {
			return true;
		}
		boolean ret = false;
		AbstractTreeViewer atv = (AbstractTreeViewer) viewer;
		ITreeContentProvider cp = (ITreeContentProvider) atv
				.getContentProvider();
		Object parentElement = cp.getParent(element);
		if (parentElement != null) {
			ILabelProvider lp = (ILabelProvider) atv.getLabelProvider();
			String labelText = lp.getText(parentElement);
			if (labelText != null) {
				ret = wordMatches(labelText);
			}
		}
		return ret;
	}
}
