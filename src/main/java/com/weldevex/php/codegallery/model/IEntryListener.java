/*
 * Callback run when a leaf entry's details are updated.
 */
package com.weldevex.php.codegallery.model;

public interface IEntryListener {
	public void onEntryChanged(ILeafEntry entry);
}
