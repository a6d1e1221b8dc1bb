/*
 * Holds the settings a code gallery server reports about itself as a plain serializable bean. Axis
 * rebuilds it from the getProperties reply: the stub registers it as a bean type, so the no-arg
 * constructor and the setters are the route the SOAP reply takes into an object.
 */
package com.weldevex.php.codegallery.services;

/**
 * What a code gallery server tells about itself (bean of the SOAP type CodeGalleryProperties).
 */
public class CodeGalleryProperties implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Plain booleans rather than Boolean, so a flag whose setter is never called reads as false,
	 * never null.
	 */
	private boolean needsLogin;
	private boolean acceptsSuggest;
	private boolean acceptsRating;
	/**
	 * The String fields start as null and stay null unless set.
	 */
	private String registerURL;
	private String description;
	private String galleryName;

	/**
	 * The Axis bean deserializer needs this no-arg constructor before it can fill the fields
	 * through the setters.
	 */
	public CodeGalleryProperties() {
	}

	/**
	 * Sets every field in declaration order, as a shortcut for building a complete instance in one
	 * step.
	 */
	public CodeGalleryProperties(boolean needsLogin, boolean acceptsSuggest, boolean acceptsRating,
			String registerURL, String description, String galleryName) {
		this.needsLogin = needsLogin;
		this.acceptsSuggest = acceptsSuggest;
		this.acceptsRating = acceptsRating;
		this.registerURL = registerURL;
		this.description = description;
		this.galleryName = galleryName;
	}

	public boolean isNeedsLogin() {
		return needsLogin;
	}

	public void setNeedsLogin(boolean needsLogin) {
		this.needsLogin = needsLogin;
	}

	public boolean isAcceptsSuggest() {
		return acceptsSuggest;
	}

	public void setAcceptsSuggest(boolean acceptsSuggest) {
		this.acceptsSuggest = acceptsSuggest;
	}

	public boolean isAcceptsRating() {
		return acceptsRating;
	}

	public void setAcceptsRating(boolean acceptsRating) {
		this.acceptsRating = acceptsRating;
	}

	public String getRegisterURL() {
		return registerURL;
	}

	public void setRegisterURL(String registerURL) {
		this.registerURL = registerURL;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getGalleryName() {
		return galleryName;
	}

	public void setGalleryName(String galleryName) {
		this.galleryName = galleryName;
	}
}
