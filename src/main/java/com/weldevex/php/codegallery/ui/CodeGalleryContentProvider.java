/*
 * Supplies the code gallery tree. The input is an array of galleries, each gallery yields its
 * entries, and entries yield their sub-entries. Before a locked gallery's children are listed, the
 * user is asked to log in through LoginActivator on the view's shell, and after a successful login
 * the children are fetched again. Parent links come from the entries themselves, which is what the
 * pattern filter uses to match on category names.
 */
package com.weldevex.php.codegallery.ui;

import com.weldevex.php.codegallery.ZCodeGallery;
import com.weldevex.php.codegallery.model.CompositeEntry;
import com.weldevex.php.codegallery.model.ICompositeEntry;
import com.weldevex.php.codegallery.model.IEntry;
import com.weldevex.php.codegallery.model.LeafEntry;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Shell;

public class CodeGalleryContentProvider implements ITreeContentProvider {

	protected final static Object[] emptyArray = new Object[0];

	private CodeGalleryViewPart viewPart;

	public CodeGalleryContentProvider(CodeGalleryViewPart viewPart) {
		this.viewPart = viewPart;
	}

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	/**
	 * Only a ZCodeGallery array is accepted as input; any other input yields null rather than an
	 * empty array.
	 */
	public Object[] getElements(Object obj) {
		if (obj instanceof ZCodeGallery[]) {
			return (ZCodeGallery[]) obj;
		}
		return null;
	}

	/**
	 * Galleries and composite entries report children without fetching them, so drawing an expand
	 * arrow never triggers a login prompt.
	 */
	public boolean hasChildren(Object element) {
		if (element instanceof LeafEntry) {
			return false;
		}
		if (element instanceof ZCodeGallery) {
			return true;
		}
		if (element instanceof ICompositeEntry) {
			return true;
		}
		Object[] children = getChildren(element);
		if (children != null && children.length > 0)
			return true;

		return false;
	}

	public Object getParent(Object element) {
		if (!(element instanceof IEntry)) {
			return null;
		}
		return ((IEntry) element).getParent();
	}

	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof IEntry) {
			IEntry[] children = ((IEntry) parentElement).getEntries();
			ZCodeGallery gallery;
			try {
				// Only a CompositeEntry carries a gallery. For any other entry the cast throws,
				// and the empty catch falls through to return the children as read.
				gallery = ((CompositeEntry) parentElement).gallery;
				if (gallery.isLocked()) {
					if (LoginActivator.login(gallery, viewPart.getSite()
							.getShell())) {
						return getChildren(parentElement);
					}
				}
			} catch (ClassCastException e) {}
			return children;
		} else if (parentElement instanceof ZCodeGallery) {
			IEntry[] children = ((ZCodeGallery) parentElement).getEntries();
			if (((ZCodeGallery) parentElement).isLocked()) {
				Shell shell = viewPart.getSite().getShell();
				if (LoginActivator.login((ZCodeGallery) parentElement,
						shell)) {
					return getChildren(parentElement);
				}
				// login failed: show nothing under the gallery
				return new Object[0];
			}
			return children;
		}
		return new Object[0];
	}

}
