/*
 * Keeps one shared instance that holds at most one listener, and hands each entry given to
 * notifyListener to that listener, or drops it when no listener is set.
 */
package com.weldevex.php.codegallery.model;

public class CodeGalleryContentHandler {

	public Listener listener;
	
	private static CodeGalleryContentHandler instance = new CodeGalleryContentHandler();
	public static CodeGalleryContentHandler getInstance() {
		return instance;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}
	
	public void notifyListener(IEntry entry) {
		if (listener != null) { // none while the view is closed
			listener.onEntry(entry);
		}
	}
	
	public interface Listener {
		public void onEntry(IEntry entry);
	}

}
