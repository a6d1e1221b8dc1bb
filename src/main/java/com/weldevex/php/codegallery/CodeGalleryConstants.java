/*
 * Key strings that name the fields of a gallery entry and its category, sub-category and snippet
 * levels. LOCALIZED_LABEL is looked up in the message bundle when the interface is first
 * initialized.
 */
package com.weldevex.php.codegallery;

public interface CodeGalleryConstants {
	public static final String NAME = "name";
	public static final String AUTHOR = "author";
	public static final String LAST_MODIFIED = "last_modified";
	public static final String DATE_ENTERED = "date_entered";
	public static final String RATING = "rating";
	public static final String DESCRIPTION = "description";
	public static final String CODE = "code";
	public static final String SUB_CATEGORY = "sub_category";
	public static final String SNIPPET = "snippet";
	public static final String CATEGORY = "category";
	public static final String LOCALIZED_LABEL = CodeGalleryMessages
			.getString("CodeGalleryConstants.0");
}
