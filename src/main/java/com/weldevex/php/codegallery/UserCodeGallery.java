/*
 * Keeps the user's snippets in a map keyed by entry name, loaded from user_gallery.xml in the
 * state folder when constructed and rewritten in full by save. addEntry and removeEntry change
 * only the map; CodeGalleryManager calls save after each one. The online actions (rateEntry,
 * suggestEntry, refresh) do nothing, getUrlString and getGalleryProperties return null, and
 * isLocal is true.
 */
package com.weldevex.php.codegallery;

import com.weldevex.php.codegallery.logger.Logger;
import com.weldevex.php.codegallery.model.ICodeGalleryProperties;
import com.weldevex.php.codegallery.model.IEntry;
import com.weldevex.php.codegallery.model.ILeafEntry;
import com.weldevex.php.codegallery.model.LeafEntry;
import com.weldevex.php.codegallery.services.CodeGalleryProperties;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

import org.apache.axis.AxisFault;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.XMLMemento;

/**
 * The user's own gallery, kept in an XML file in the plugin state folder.
 */
public class UserCodeGallery extends ZCodeGallery {

	private static final String USER_GALLERY_FILE = "user_gallery.xml";
	private static final String ROOT_TAG = "user_gallery";
	private static final String ENTRY_TAG = "entry";
	/**
	 * Keyed by entry name, so adding an entry whose name already exists replaces the older one.
	 */
	private HashMap<String, IEntry> userEntries;

	public UserCodeGallery() throws AxisFault {
		loadEntries();
		properties = new CodeGalleryProperties(false, false, false,
				null, null, CodeGalleryMessages.getString("UserCodeGallery_Name"));
	}

	@Override
	public String getUrlString() {
		return null;
	}

	/**
	 * Reads the user entries from the gallery file, if it exists.
	 */
	@Override
	public void loadEntries() {
		String fileName = CodeGalleryManager.STATE_FOLDER.append(
				USER_GALLERY_FILE).toOSString();
		userEntries = new HashMap<String, IEntry>();
		// With no file yet, the gallery starts with an empty map.
		if (!new File(fileName).exists())
			return;
		FileReader reader = null;
		try {
			reader = new FileReader(fileName);
			IMemento[] entryMementos = XMLMemento.createReadRoot(
					reader).getChildren(ENTRY_TAG);
			for (int i = 0; i < entryMementos.length; i++) {
				// Each entry is parsed in its own try; if the code or description child is
				// missing, getChild returns null, the resulting exception is printed and only that
				// entry is skipped.
				try {
					String name = entryMementos[i].getString("name");
					String author = entryMementos[i].getString("author");
					String code = entryMementos[i].getChild("code")
							.getTextData();
					String description = entryMementos[i].getChild(
							"description").getTextData();
					String lastModified = entryMementos[i]
							.getString("last_modified");
					String dateEntered = entryMementos[i]
							.getString("date_entered");
					String rating = entryMementos[i].getString("rating");
					// LeafEntry takes name, description, code, a flag, author, rating, last
					// modified and date entered, in that order, which differs from the order the
					// attributes are read.
					ILeafEntry entry = new LeafEntry(name, description, code,
							true, author, rating, lastModified, dateEntered);
					userEntries.put(entry.getName(), entry);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			// If the file cannot be opened or parsed, the error is logged and the map stays empty.
			Logger.logError(CodeGalleryMessages
					.getString("UserCodeGallery.1"), e);
		} finally {
			if (reader != null) {
				try {
					// A failure to close is ignored, since the entries are already in memory.
					reader.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Writes the user entries to the gallery file.
	 */
	public void save() {
		String folderName = CodeGalleryManager.STATE_FOLDER.toOSString();
		File folder = new File(folderName);
		// The first save creates the whole state-folder chain.
		if (!folder.exists())
			folder.mkdirs();
		File galleryFile = CodeGalleryManager.STATE_FOLDER.append(
				USER_GALLERY_FILE).toFile();
		try {
			if (!folder.exists())
				folder.createNewFile();
			XMLMemento memento = XMLMemento.createWriteRoot(ROOT_TAG);
			IEntry[] entries = getEntries();
			for (int i = 0; i < entries.length; i++) {
				IMemento entryMemento = memento.createChild(ENTRY_TAG);
				// Each entry must be a LeafEntry; any other type throws, which is caught below, so
				// the file is not written.
				LeafEntry entry = (LeafEntry) entries[i];
				entryMemento.putString("name", entry.getName());
				entryMemento.putString("author", entry.getAuthor());
				entryMemento.putString("last_modified", entry.getLastModified());
				entryMemento.putString("date_entered", entry.getCreationDate());
				entryMemento.putString("rating", entry.getRating());
				entryMemento.createChild("description").putTextData(
						entry.getDescription());
				entryMemento.createChild("code").putTextData(entry.getCode());
			}
			// the file is opened only now, so that a failure above leaves it as it was
			FileWriter writer = new FileWriter(galleryFile);
			try {
				memento.save(writer);
			} finally {
				writer.close();
			}
		} catch (Exception e) {
			// On failure the stack trace is printed and the in-memory entries stay as they were.
			e.printStackTrace();
		}
	}

	@Override
	public IEntry[] getEntries() {
		// Returns a new array, so changing it does not change the map.
		IEntry[] result = new IEntry[userEntries.size()];
		userEntries.values().toArray(result);
		return result;
	}

	public void addEntry(IEntry entry) {
		userEntries.put(entry.getName(), entry);
	}

	public void removeEntry(String uniqueName) {
		userEntries.remove(uniqueName);
	}

	public boolean isOnline() {
		return false;
	}

	public void rateEntry(IEntry entry, int stars) {
	}

	public void suggestEntry(IEntry entry) {
	}

	@Override
	public void refresh() {
	}

	public ICodeGalleryProperties getGalleryProperties() {
		return null;
	}

	@Override
	public String getName() {
		// Read from the bundle on each call; CodeGalleryManager uses this name as the gallery's
		// key.
		return CodeGalleryMessages.getString("UserCodeGallery_Name");
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public boolean isLocal() {
		return true;
	}

	/**
	 * Takes Object to match HashMap.containsKey; a name that is not a String simply returns false.
	 */
	public boolean containsEntry(Object uniqueName) {
		return userEntries.containsKey(uniqueName);
	}
}
