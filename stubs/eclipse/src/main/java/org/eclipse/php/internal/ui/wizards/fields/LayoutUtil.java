/*
 * Stand-in for PDT's grid layout helpers.
 */
package org.eclipse.php.internal.ui.wizards.fields;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Control;

public class LayoutUtil {

	/**
	 * Layout data that is not GridData throws here, whereas PDT's ignores it.
	 */
	public static void setHorizontalGrabbing(Control control) {
		((GridData) control.getLayoutData()).grabExcessHorizontalSpace = true;
	}

	public static void setWidthHint(Control control, int widthHint) {
		((GridData) control.getLayoutData()).widthHint = widthHint;
	}
}
