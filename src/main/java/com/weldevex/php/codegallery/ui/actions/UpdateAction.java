/*
 * Base class for the gallery view's actions; each subclass implements update to recompute its own
 * state, some as no-ops.
 */
package com.weldevex.php.codegallery.ui.actions;

import org.eclipse.jface.action.Action;

public abstract class UpdateAction extends Action {

	public abstract void update();
}
