package com.weldevex.php.codegallery.util;

/**
 * Hides a text from plain sight: the key character comes first, followed by
 * every character of the text xor-ed with the key, as four hex digits.
 */
public final class Scrambller {

	private Scrambller() {
		// this is a pure static class
	}

	public static String scramble(String text, char key) {
		StringBuilder result = new StringBuilder().append(key);
		for (int i = 0; i < text.length(); i++) {
			result.append(String.format("%04x", text.charAt(i) ^ key)); //$NON-NLS-1$
		}
		return result.toString();
	}

	public static String unscramble(String text) {
		char key = text.charAt(0);
		StringBuilder result = new StringBuilder();
		for (int i = 1; i + 4 <= text.length(); i += 4) {
			result.append((char) (Integer.parseInt(text.substring(i, i + 4), 16) ^ key));
		}
		return result.toString();
	}
}
