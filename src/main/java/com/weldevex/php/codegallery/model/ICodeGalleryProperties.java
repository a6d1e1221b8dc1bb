/*
 * Holds three boolean flags, all false by default, and one string value.
 */
package com.weldevex.php.codegallery.model;

public class ICodeGalleryProperties {
	public boolean firstFlag = false;
	public boolean secondFlag = false;
	public boolean thirdFlag = false;
	public String value = "a"; //$NON-NLS-1$

}
