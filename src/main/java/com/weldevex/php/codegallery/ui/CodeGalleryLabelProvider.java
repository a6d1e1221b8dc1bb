/*
 * Labels gallery tree nodes with the name of an entry or gallery and falls back to toString for
 * anything else. It shows no images and keeps no listeners.
 */
package com.weldevex.php.codegallery.ui;

import com.weldevex.php.codegallery.ZCodeGallery;
import com.weldevex.php.codegallery.model.IEntry;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Image;

class CodeGalleryLabelProvider implements ILabelProvider {

	public CodeGalleryLabelProvider() {
		super();
	}

	public Image getImage(Object element) {
		return null;
	}

	public String getText(Object element) {
		if (element instanceof IEntry) {
			return ((IEntry) element).getName();
		} else if (element instanceof ZCodeGallery) {
			return ((ZCodeGallery) element).getName();
		}
		return element.toString();
	}

	public void addListener(ILabelProviderListener listener) {
	}

	public void dispose() {
	}

	/**
	 * Returning false means a property change never causes an existing label to be refreshed.
	 */
	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	public void removeListener(ILabelProviderListener listener) {
	}

}
