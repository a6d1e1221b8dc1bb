/*
 * Represents one snippet in the tree. Entries built from the structure XML carry only a name, a
 * last-modified date and a parent, and stay unloaded until updateDetails fills in author, rating,
 * description, code and creation date, marks them loaded and notifies the listener. Only name,
 * lastModified and parent are serialized; the other fields are transient and come back as null or
 * false.
 */
package com.weldevex.php.codegallery.model;

import com.weldevex.php.codegallery.CodeGalleryMessages;
import com.weldevex.php.codegallery.logger.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.text.DateFormatter;

public class LeafEntry implements Comparable, ILeafEntry {
	/**
	 * Shared zero-length array returned for children, since a leaf has none.
	 */
	private static final LeafEntry[] EMPTY = new LeafEntry[0];
	
	private final String name;
	private transient String author;
	private transient String creationDate;
	private final String lastModified;
	private transient String rating;
	private transient String description;
	private transient String code;
	private transient boolean dirty;
	private transient boolean loaded;
	private transient IEntryListener listener;
	private final ICompositeEntry parent;

	private LeafEntry(String name, String author, String lastModified, String rating,
			String description, String code, boolean dirty, String creationDate, boolean loaded,
			ICompositeEntry parent) {
		this.name = name;
		this.author = author;
		this.lastModified = lastModified;
		this.rating = rating;
		this.description = description;
		this.code = code;
		this.dirty = dirty;
		this.creationDate = creationDate;
		this.loaded = loaded;
		this.parent = parent;
	}
	
	/**
	 * Skeleton entry: its creation date is today until updateDetails replaces it.
	 */
	public LeafEntry(String name, String lastModified, ICompositeEntry parent) {
		this(name, null, lastModified, null, null, null, false, today(), false, parent);
	}
	
	/**
	 * Standalone entry with no parent, already loaded, with both dates set to today.
	 */
	public LeafEntry(String name, String description, String code, String author, boolean dirty) {
		this(name, author, today(), null, description, code, dirty, today(), true, null);
	}
	
	public LeafEntry(String name, String description, String code, boolean dirty, String author, String rating, String lastModified, String creationDate) {
		this(name, author, lastModified, rating, description, code, dirty, creationDate, true, null);
	}
	
	/**
	 * Formats the current date as "M/d/yy"; logs the error and returns null if formatting fails.
	 */
	private static String today() {
		DateFormatter formatter = new DateFormatter( new SimpleDateFormat("M/d/yy"));
        try {
			return formatter.valueToString(new Date());
		} catch (ParseException e) {
			Logger.logError(e);
		}
		return null;
	}
	
	public ICompositeEntry getParent() {
		return parent;
	}
	
	public String getName() {
		return name;
	}

	public String getAuthor() {
		return author;
	}

	public String getCreationDate() {
		return creationDate;
	}
	
	public String getLastModified() {
		return lastModified;
	}

	public String getRating() {
		// A missing rating is shown as the localized "none" text.
		if (rating == null) {
			return CodeGalleryMessages.getString("CodeGalleryEntry_None");
		}
		else {
			return rating;
		}
	}

	public String getCode() {
		return code;
	}

	public String getDescription() {
		return description == null ? "" : description; //$NON-NLS-1$
	}

	public boolean isDirty() {
		return dirty;
	}
	
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}
	
	public void setCreationDate(String date) {
		this.creationDate = date;
	}

	public boolean isLoaded() {
		return loaded;
	}

	@Override
	public int compareTo(Object o) {
		try {
			LeafEntry e = (LeafEntry) o;
			return getName().compareToIgnoreCase(e.getName());
		} catch (Exception e) {
			return -1;
		}
	}

	@Override
	public IEntry[] getEntries() {
		return EMPTY;
	}
	
	/**
	 * Called from parseSnippets on the load job's thread, so the listener runs off the UI thread.
	 */
	public void updateDetails(String description, String code, String author, String rating, String creationDate) {
		this.author = author;
		this.rating = rating;
		this.description = description;
		this.code = code;
		this.creationDate = creationDate;
		this.loaded = true;

		if (listener != null) {
			listener.onEntryChanged(this);
		}
	}
	
	public String toString() {
		return getName() + "\n"; //$NON-NLS-1$
	}

	public void setEntryListener(IEntryListener listener) {
		this.listener = listener;
	}
}
