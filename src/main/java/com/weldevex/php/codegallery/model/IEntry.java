/*
 * Common serializable view of tree nodes: name, parent, children and whether details are loaded.
 */
package com.weldevex.php.codegallery.model;

import java.io.Serializable;

public interface IEntry extends Serializable {
	public String getName();
	public ICompositeEntry getParent();
	public IEntry[] getEntries();
	public boolean isLoaded();
}
