/*
 * Stand-in for the view part base of the maker's core plug-in (com.weldevex.php.ui.core):
 * hands the view's parent to the subclass's createPartContents.
 */
package com.weldevex.php.ui.core.proxies;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

public abstract class ViewPartProxy extends ViewPart {

	public ViewPartProxy(String pluginId, String productId) {
		// the maker's product registration is not part of this stand-in
	}

	public final void createPartControl(Composite parent) {
		createPartContents(parent);
	}

	public abstract void createPartContents(Composite parent);
}
