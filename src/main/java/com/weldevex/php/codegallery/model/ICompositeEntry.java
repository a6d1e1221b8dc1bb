/*
 * Category entry that adds children, looks them up by name and starts loading its contents.
 */
package com.weldevex.php.codegallery.model;

public interface ICompositeEntry extends IEntry {
	public void addEntry(IEntry entry);
	public void addEntries(IEntry[] entry);
	public boolean isEmpty();
	public IEntry getEntry(String child);
	public ICompositeEntry getParent();
	public void loadCategory();
}
