/*
 * Read access to a snippet's details, plus registration of one listener for detail updates.
 */
package com.weldevex.php.codegallery.model;

public interface ILeafEntry extends IEntry {
	public String getAuthor();
	public String getCreationDate();
	public String getLastModified();
	public String getRating();
	public String getCode();
	public String getDescription();
	public void setEntryListener(IEntryListener listener);
}
