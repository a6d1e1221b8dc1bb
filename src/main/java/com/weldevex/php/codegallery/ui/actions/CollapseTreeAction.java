/*
 * Push-button action that collapses every node of the tree viewer given to its constructor; its
 * label, description and tooltip all use one message string.
 */
package com.weldevex.php.codegallery.ui.actions;

import com.weldevex.php.codegallery.CodeGalleryMessages;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.wst.sse.ui.internal.editor.EditorPluginImageHelper;

public class CollapseTreeAction extends Action {
	private TreeViewer treeViewer = null;

	public CollapseTreeAction(TreeViewer viewer) {
		super(CodeGalleryMessages
				.getString("CodeGalleryViewPart_Collapse_All_Action"), IAction.AS_PUSH_BUTTON); //$NON-NLS-1$
		setImageDescriptor(EditorPluginImageHelper.getInstance().getImageDescriptor("icons/full/elcl16/collapseall.gif")); //$NON-NLS-1$
		setDescription(CodeGalleryMessages
				.getString("CodeGalleryViewPart_Collapse_All_Action")); //$NON-NLS-1$
		setToolTipText(CodeGalleryMessages
				.getString("CodeGalleryViewPart_Collapse_All_Action")); //$NON-NLS-1$
		this.treeViewer = viewer;
	}

	/**
	 * Calls Action.run first and then collapses every node; the viewer passed to the constructor
	 * must not be null.
	 */
	public void run() {
		super.run();
		treeViewer.collapseAll();
	}
}
