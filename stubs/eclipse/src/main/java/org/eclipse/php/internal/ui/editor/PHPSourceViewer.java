/*
 * Stand-in for PDT's PHP source viewer: a plain source viewer over its own document,
 * without PHP syntax colouring.
 */
package org.eclipse.php.internal.ui.editor;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class PHPSourceViewer extends SourceViewer {

	public PHPSourceViewer(Composite parent, int style) {
		super(parent, null, style | SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		getTextWidget().setFont(JFaceResources.getTextFont());
		setDocument(new Document());
	}

	public void setText(String text) {
		getDocument().set(text);
	}

	public String getText() {
		return getDocument().get();
	}

	public void setLayoutData(Object layoutData) {
		getControl().setLayoutData(layoutData);
	}
}
