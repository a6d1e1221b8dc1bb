/*
 * Looks up localized strings in a resource bundle loaded once at class initialization, and holds
 * two public static flags.
 */
package com.weldevex.php.codegallery;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class CodeGalleryMessages {

	private static final String BUNDLE_NAME = "com.weldevex.php.codegallery.CodeGalleryMessages";//$NON-NLS-1$

	private static final ResourceBundle bundle = ResourceBundle
			.getBundle(BUNDLE_NAME);

	/**
	 * Flipped by CodeGalleryCommunicator.fetchCodeGalleryIndex and read by
	 * CodeGalleryPlugin.start.
	 */
	public static boolean enabled = false;

	public static boolean flag = false;

	private CodeGalleryMessages() {
		// Do not instantiate
	}

	public static String getString(String key) {
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			// A missing key comes back wrapped in exclamation marks, for example "!Foo.1!", so the
			// gap shows in the UI instead of throwing.
			return '!' + key + '!';
		}
	}
}
