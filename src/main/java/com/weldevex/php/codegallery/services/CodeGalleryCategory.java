package com.weldevex.php.codegallery.services;

/**
 * A category of a gallery: its snippets and the names of its sub-categories
 * (bean of the SOAP type CodeGalleryCategory).
 */
public class CodeGalleryCategory implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private CodeGallerySnippet[] snippets;
	private String[] categories;

	public CodeGalleryCategory() {
	}

	public CodeGallerySnippet[] getSnippets() {
		return snippets;
	}

	public void setSnippets(CodeGallerySnippet[] snippets) {
		this.snippets = snippets;
	}

	public String[] getCategories() {
		return categories;
	}

	public void setCategories(String[] categories) {
		this.categories = categories;
	}
}
