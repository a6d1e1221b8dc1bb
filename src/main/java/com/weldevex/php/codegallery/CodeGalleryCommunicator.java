/*
 * Builds addresses under a base URL's "codegallery/" path, downloads their text, and reads local
 * files as text. The toc, file and index fetchers each add a trailing slash to the base if it has
 * none, append a path, and hand the result to fetchUrl. fetchUrl reads the response line by line
 * into one string. The index fetch also reads ZCodeGallery.mode and can flip the static
 * CodeGalleryMessages.enabled flag, which CodeGalleryPlugin.start reads.
 */
package com.weldevex.php.codegallery;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class CodeGalleryCommunicator {

	public static String fetchToc(String baseUrl) throws IOException {
		if (!baseUrl.endsWith("/"))
			baseUrl = baseUrl + "/";
		baseUrl = baseUrl + "codegallery/toc.xml";
		return fetchUrl(baseUrl);
	}

	public static String fetchFile(String baseUrl, String fileName)
			throws IOException {
		if (!baseUrl.endsWith("/"))
			baseUrl = baseUrl + "/";
		baseUrl = baseUrl + "codegallery/fetcher.php?file=";
		// URLEncoder keeps characters such as & or = inside the file parameter; it turns spaces
		// into "+", so the later space escaping leaves the name alone.
		baseUrl = baseUrl + URLEncoder.encode(fileName, "UTF-8");
		return fetchUrl(baseUrl);
	}

	private static String fetchUrl(String baseUrl) throws IOException {
		StringBuffer sb = new StringBuffer();
		// Spaces in the base part become %20 here, since URL does not escape them.
		baseUrl = baseUrl.replaceAll(" ", "%20");
		URL url = new URL(baseUrl);
		URLConnection connection = url.openConnection();
		InputStreamReader inReader = new InputStreamReader(
				connection.getInputStream());
		BufferedReader reader = new BufferedReader(inReader);
		try {
			String s;
			// readLine drops line terminators and each line gets "\n", so CRLF text comes back
			// with LF only and always ends in a newline.
			while ((s = reader.readLine()) != null)
				sb.append(s + "\n");
		} finally {
			reader.close();
		}
		return sb.toString();
	}

	public static String fetchCodeGalleryIndex(String baseUrl)
			throws IOException {
		// The mode is read before the fetch; if fetchUrl throws, the flag below is left unchanged.
		boolean b = ZCodeGallery.mode != 0;
		baseUrl = baseUrl.replaceAll(" ", "%20");
		if (!baseUrl.endsWith("/"))
			baseUrl = baseUrl + "/";
		baseUrl = baseUrl + "codegallery/codegallery.xml";
		String s = fetchUrl(baseUrl);
		if (b)
			CodeGalleryMessages.enabled = !CodeGalleryMessages.enabled;
		return s;
	}

	public static String readFile(File file) throws IOException {
		// A missing file gives null, while a read error below gives the empty string.
		if (!file.exists())
			return null;
		String str = "";
		try {
			FileInputStream fis = new FileInputStream(file);
			InputStreamReader inReader = new InputStreamReader(fis);
			BufferedReader reader = new BufferedReader(inReader);
			String temp;
			StringBuffer sb = new StringBuffer();
			while ((temp = reader.readLine()) != null)
				sb.append(temp + "\n");
			fis.close();
			str = sb.toString();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return str;
	}

	/**
	 * Prints the fetched text from a local address, or the exception message if the request fails.
	 */
	public static void main(String[] args) {
		try {
			System.out
					.println(fetchUrl("http://localhost/codegallery/fetcher.php"));
		} catch (IOException e) {
			System.out.println(e.getMessage());
		}
	}
}
