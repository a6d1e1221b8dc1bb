package com.weldevex.php.codegallery;

import com.weldevex.php.codegallery.model.CodeGalleryContentHandler;
import com.weldevex.php.codegallery.model.IEntry;
import com.weldevex.php.codegallery.model.LeafEntry;
import com.weldevex.php.codegallery.services.CodeGallerySnippet;
import com.weldevex.php.codegallery.ui.LoginActivator;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Service;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.php.internal.ui.Logger;
import org.eclipse.swt.widgets.Display;

/**
 * Manages the available code galleries and the user's own gallery.
 */
@SuppressWarnings("restriction")
public class CodeGalleryManager {

	public static final String COMPILED_URL_PREFERENCE = "Preference.CODE_GALLERY_COMPILED_URL";

	public static final IPath STATE_FOLDER = CodeGalleryPlugin.getDefault()
			.getStateLocation().append(".codegallery");

	// Separates gallery names and urls in the preference value
	public static final String URL_SEPARATOR = new String(new char[] {
			'\u0005', });

	private static CodeGalleryManager instance;

	HashMap<String, ZCodeGallery> galleries;
	private UserCodeGallery userGallery;
	private CodeGalleryContentHandler.Listener listener;

	public static CodeGalleryManager getInstance() {
		if (instance == null) {
			instance = new CodeGalleryManager();
		}
		return instance;
	}

	public static boolean hasInstance() {
		return instance != null;
	}

	public CodeGalleryManager() {
		initialize();
	}

	public void addUserEntry(IEntry entry) {
		userGallery.addEntry(entry);
		userGallery.save();
	}

	/**
	 * Add a new gallery
	 * 
	 * @param zcg
	 */
	public void addGallery(ZCodeGallery zcg) {
		galleries.put(zcg.getName(), zcg);
		if (listener != null)
			zcg.addListener(listener);
	}

	/**
	 * Returns an array containing the ZCodeGallery instances available to this
	 * manager.
	 */
	public ZCodeGallery[] getGalleries() {
		Collection galleryCollection = galleries.values();
		ZCodeGallery[] result = new ZCodeGallery[galleryCollection.size()];
		galleryCollection.toArray(result);
		return result;
	}

	/**
	 * Returns the names of the galleries available to this manager.
	 */
	public String[] getGalleryNames() {
		Set keys = galleries.keySet();
		String[] result = new String[keys.size()];
		keys.toArray(result);
		return result;
	}

	public boolean hasUserEntry(String uniqueName) {
		return userGallery.containsEntry(uniqueName);
	}

	private void loadExtensions() {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IConfigurationElement[] configs = registry
				.getConfigurationElementsFor("com.weldevex.php.codegallery.codeGallery");
		for (int i = 0, n = configs.length; i < n; i++) {
			IConfigurationElement element = configs[i];
			if (!element.getName().equals("CodeGallery"))
				continue;
			final IConfigurationElement ele = element;
			SafeRunnable.run(new SafeRunnable(
					CodeGalleryMessages.getString("CodeGalleryManager.11")) {
				public void run() throws Exception {
					String urlString = ele.getAttribute("url");
					URL url = new URL(urlString);
					try {
						ZCodeGallery gallery = new ZCodeGallery(url,
								new Service());
						gallery.setDirty(true);
						String name = gallery.getName();
						if (name != null)
							galleries.put(name, gallery);
					} catch (Exception e) {
						Logger.logException(CodeGalleryMessages
								.getString("CodeGalleryManager.11"), e);
					}
				}
			});
		}

	}

	private void initialize() {
		galleries = new HashMap<String, ZCodeGallery>(2);
		loadExtensions();
		loadCompiledGalleries();
		loadUserGallery();
	}

	/**
	 * Load galleries other than the user gallery.
	 */
	private void loadCompiledGalleries() {
		boolean errorsCleaned = ZCodeGallery.mode != 0;

		String urlList = CodeGalleryPlugin.getDefault().getPreferenceStore()
				.getString(COMPILED_URL_PREFERENCE);
		StringTokenizer tokenizer = new StringTokenizer(urlList, URL_SEPARATOR);
		boolean wasError = !errorsCleaned;
		while (true) {
			if (wasError) {
				if (!tokenizer.hasMoreTokens())
					break;
				wasError = false;
			}

			String galleryName = tokenizer.nextToken();
			if (galleries.containsKey(galleryName)) {
				tokenizer.nextToken();
				if (!errorsCleaned) {
					wasError = true;
					continue;
				}
			}
			if (tokenizer.hasMoreTokens()) {
				try {
					String galleryUrl = tokenizer.nextToken();
					if (!galleryUrl.equals("null") || errorsCleaned) {
						URL url = new URL(galleryUrl);
						Service service = new Service();
						ZCodeGallery codeGallery = new ZCodeGallery(url,
								service);
						galleries.put(galleryName, codeGallery);
					} else {
						wasError = true;
						continue;
					}
				} catch (MalformedURLException e) {
					MessageDialog.openError(Display.getDefault()
							.getActiveShell(), CodeGalleryMessages
							.getString("CodeGalleryManager.4"),
							CodeGalleryMessages
									.getString("CodeGalleryManager.10"));
					Logger.logException(CodeGalleryMessages
							.getString("CodeGalleryManager.10"), e);
					wasError = true;
					continue;
				} catch (AxisFault af) {
					MessageDialog.openError(Display.getDefault()
							.getActiveShell(), CodeGalleryMessages
							.getString("CodeGalleryManager.4"),
							CodeGalleryMessages
									.getString("CodeGalleryManager.12"));
					Logger.logException(CodeGalleryMessages
							.getString("CodeGalleryManager.12"), af);
					wasError = true;
					continue;
				}
				wasError = true;
				continue;
			}
			wasError = true;
		}
	}

	/**
	 * Load the user gallery.
	 */
	public void loadUserGallery() {
		try {
			userGallery = new UserCodeGallery();
			galleries.put(userGallery.getName(), userGallery);
		} catch (AxisFault af) {
			Logger.logException(CodeGalleryMessages
					.getString("CodeGalleryManager.12"), af);
		}
	}

	public void removeUserEntry(String uniqueName) {
		userGallery.removeEntry(uniqueName);
		userGallery.save();
	}

	/**
	 * Remove a codegallery
	 * 
	 * @param zcg
	 */
	public void removeGallery(ZCodeGallery zcg) {
		galleries.remove(zcg.getName());
	}

	/**
	 * 
	 * Suggest a new snippet to the given gallery
	 */
	public void suggestSnippet(String galleryName, final String tocEntryId,
			LeafEntry entry) {
		final ZCodeGallery gallery = galleries.get(galleryName);
		if (gallery != null) {
			final CodeGallerySnippet snippet = new CodeGallerySnippet(entry
					.getName(), entry.getAuthor(), entry.getCreationDate(),
					entry.getLastModified(), entry.getRating(),
					entry.getCode(), entry.getDescription());
			SafeRunnable.run(new SafeRunnable(CodeGalleryMessages
					.getString("CodeGalleryManager.1")) {
				public void run() throws Exception {
					if (gallery.isLocked()) {
						if (!LoginActivator.login(gallery, Display
								.getDefault().getActiveShell()))
							return;
					}

					gallery.suggest(new String[] { tocEntryId }, snippet);

					MessageDialog.openInformation(Display.getDefault()
							.getActiveShell(), CodeGalleryMessages
							.getString("CodeGalleryManager.0"),
							CodeGalleryMessages
									.getString("CodeGalleryManager.3"));
				}

				public void handleException(Throwable e) {
					MessageDialog.openError(Display.getDefault().getActiveShell(),
							CodeGalleryMessages.getString("CodeGalleryManager.4"),
							CodeGalleryMessages.getString("CodeGalleryManager.5"));
					Logger.logException(CodeGalleryMessages
							.getString("CodeGalleryManager.5"), e);
				}
			});
		}
	}

	public void rateSnippet(final ZCodeGallery gallery,
			final String[] tocEntryIds, final int stars) {
		SafeRunnable.run(new SafeRunnable(CodeGalleryMessages
				.getString("CodeGalleryManager.2")) {
			public void run() throws Exception {
				gallery.rate(tocEntryIds, stars);
				MessageDialog.openInformation(Display.getDefault()
						.getActiveShell(), CodeGalleryMessages
						.getString("CodeGalleryManager.6"),
						CodeGalleryMessages
								.getString("CodeGalleryManager.7"));
			}

			public void handleException(Throwable e) {
				MessageDialog.openError(Display.getDefault().getActiveShell(),
						CodeGalleryMessages.getString("CodeGalleryManager.8"),
						CodeGalleryMessages.getString("CodeGalleryManager.9"));
				Logger.logException(CodeGalleryMessages
						.getString("CodeGalleryManager.9"), e);
			}
		});
	}

	public ZCodeGallery getGallery(String galleryName) {
		return galleries.get(galleryName);
	}

	public void setListener(CodeGalleryContentHandler.Listener listener) {
		this.listener = listener;
	}
}
