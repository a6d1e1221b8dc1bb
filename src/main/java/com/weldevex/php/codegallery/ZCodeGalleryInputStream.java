/*
 * An object input stream that also carries the gallery whose cache is being read, so code reading
 * from it can obtain that gallery.
 */
package com.weldevex.php.codegallery;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

public class ZCodeGalleryInputStream extends ObjectInputStream {
	private final ZCodeGallery gallery;

	public ZCodeGalleryInputStream(InputStream in, ZCodeGallery gallery)
			throws IOException {
		super(in);
		this.gallery = gallery;
	}

	public ZCodeGallery getGallery() {
		return gallery;
	}
}
