/*
 * One gallery snippet held as a serializable bean of seven String fields. It travels in both
 * directions: it is the snippet argument that suggest sends out, and an array of it comes back
 * inside each category. All values, dates and rating included, stay raw text, with no parsing or
 * checks.
 */
package com.weldevex.php.codegallery.services;

/**
 * One code snippet of a gallery (bean of the SOAP type CodeGallerySnippet).
 */
public class CodeGallerySnippet implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Every field stays null until it is set.
	 */
	private String name;
	private String author;
	/**
	 * Both dates are kept as text exactly as they come over the wire; nothing here parses or
	 * compares them.
	 */
	private String creationDate;
	private String lastModifiedDate;
	/**
	 * The rating is also a String, unlike the int stars that rate sends.
	 */
	private String rating;
	private String code;
	private String description;

	/**
	 * Axis creates an instance through this no-arg constructor and then fills it through the
	 * setters.
	 */
	public CodeGallerySnippet() {
	}

	/**
	 * Takes the seven values in field order, which makes argument swaps easy to miss, since every
	 * parameter is a String.
	 */
	public CodeGallerySnippet(String name, String author, String creationDate, String lastModifiedDate,
			String rating, String code, String description) {
		this.name = name;
		this.author = author;
		this.creationDate = creationDate;
		this.lastModifiedDate = lastModifiedDate;
		this.rating = rating;
		this.code = code;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(String creationDate) {
		this.creationDate = creationDate;
	}

	public String getLastModifiedDate() {
		return lastModifiedDate;
	}

	public void setLastModifiedDate(String lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}

	public String getRating() {
		return rating;
	}

	public void setRating(String rating) {
		this.rating = rating;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
