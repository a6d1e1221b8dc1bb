/*
 * Action that inserts the selected leaf entry's code into a text editor, replacing the editor's
 * current text selection and placing the caret just after the inserted text. The target is the
 * page's active editor or, if there is none, the first editor reference. The action is enabled
 * whenever the selected entry is a LeafEntry. Each failed guard ends the insert silently: no
 * editor, a non-text editor, a read-only editor, or a missing provider, document or text
 * selection. A failed replace only beeps.
 */
package com.weldevex.php.codegallery.ui.actions;

import com.weldevex.php.codegallery.CodeGalleryMessages;
import com.weldevex.php.codegallery.CodeGalleryPlugin;
import com.weldevex.php.codegallery.model.LeafEntry;
import com.weldevex.php.codegallery.ui.CodeGalleryViewPart;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;

public class InsertAction extends UpdateAction {
	private CodeGalleryViewPart viewPart;

	public InsertAction(CodeGalleryViewPart part) {
		viewPart = part;
		setText(CodeGalleryMessages.getString("CodeGalleryViewPart_Insert_Action_Tooltip")); //$NON-NLS-1$
		setImageDescriptor(CodeGalleryPlugin
				.getImageDescriptor("icons/elcl16/insert.gif")); //$NON-NLS-1$
		setHoverImageDescriptor(CodeGalleryPlugin
				.getImageDescriptor("icons/clcl16/insert.gif")); //$NON-NLS-1$
		setDisabledImageDescriptor(CodeGalleryPlugin
				.getImageDescriptor("icons/dlcl16/insert.gif")); //$NON-NLS-1$
		setToolTipText(CodeGalleryMessages
				.getString("CodeGalleryViewPart_Insert_Action_Tooltip")); //$NON-NLS-1$
	}

	public void run() {
		Object selectedEntry = viewPart.getSelectedEntry();
		if (selectedEntry != null && selectedEntry instanceof LeafEntry) {
			insertText(((LeafEntry) selectedEntry).getCode());
		}
	}

	public void update() {
		boolean enabled = false;

		Object selectedEntry = viewPart.getSelectedEntry();
		// A null selection leaves the action disabled.
		if (selectedEntry != null)
			enabled = selectedEntry instanceof LeafEntry;
		this.setEnabled(enabled);
	}

	private void insertText(String text) {
		IEditorPart editorPart = viewPart.getSite().getPage().getActiveEditor();

		if (editorPart == null) {
			IEditorReference[] refs = viewPart.getSite().getPage()
					.getEditorReferences();
			if (refs != null && refs.length > 0)
				editorPart = refs[0].getEditor(false);
		}

		if (editorPart == null)
			return;
		else if (editorPart instanceof ITextEditor) {
			ITextEditor editor = (ITextEditor) editorPart;

			// Check for readonly
			if (editor.isEditable() == false)
				return;

			IDocumentProvider provider = editor.getDocumentProvider();
			ISelectionProvider selectionProvider = editor
					.getSelectionProvider();

			if (provider == null || selectionProvider == null)
				return;

			IDocument document = provider.getDocument(editorPart
					.getEditorInput());
			ISelection selection = selectionProvider.getSelection();

			if (document != null && selection != null
					&& selection instanceof ITextSelection) {
				ITextSelection textSelection = (ITextSelection) selection;
				// The offset is saved before the replace so the caret is placed from the start of
				// the old selection: a selection at offset 10 of length 3, replaced by 20
				// characters, leaves the caret at 30.
				int offset = textSelection.getOffset();
				try {
					// Moves focus from the gallery view to the editor before the document changes.
					editorPart.setFocus();
					document.replace(textSelection.getOffset(), textSelection
							.getLength(), text);
					editor.selectAndReveal(offset + text.length(), 0);
				} catch (Exception e) {
					editor.getSite().getShell().getDisplay().beep();
				}
			}
		}
	}
}
