/*
 * Models a category node of the snippet tree as a name, a parent link and a map of child entries
 * keyed by name. loadCategory starts a background job that calls loadContents. loadContents turns
 * the node's ancestor names into a folder under the gallery directory. When no cached XML file
 * exists there, it logs in on the UI thread, fetches the category's snippets from the gallery and
 * writes them to that file. It then reads the file back, and parseSnippets copies each snippet's
 * details into the matching child leaf entry. The loading flag is set before the job is scheduled
 * and cleared when it ends, so a second loadCategory call during a load does nothing.
 */
package com.weldevex.php.codegallery.model;

import com.weldevex.php.codegallery.CodeGalleryConstants;
import com.weldevex.php.codegallery.CodeGalleryMessages;
import com.weldevex.php.codegallery.ZCodeGallery;
import com.weldevex.php.codegallery.ZCodeGalleryInputStream;
import com.weldevex.php.codegallery.logger.Logger;
import com.weldevex.php.codegallery.services.CodeGallerySnippet;
import com.weldevex.php.codegallery.ui.LoginActivator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.StringReader;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.XMLMemento;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class CompositeEntry implements ICompositeEntry {
	private final String name;
	/**
	 * Keyed by child name, so adding an entry whose name is already present replaces the earlier
	 * one.
	 */
	private final Map<String, IEntry> entries;
	private final ICompositeEntry parent;
	/**
	 * Set by loadCategory and cleared in the job's finally block, so a failed load can be retried
	 * later.
	 */
	private boolean loading = false;
	/**
	 * Transient, so it is not serialized; readObject restores it only from a
	 * ZCodeGalleryInputStream and leaves it null otherwise.
	 */
	public transient ZCodeGallery gallery; 

	public CompositeEntry(String name, ZCodeGallery gallery) {
		this(name, null, gallery);
	}
	
	public CompositeEntry(String name, ICompositeEntry parent, ZCodeGallery gallery) {
		this.name = name;
		this.parent = parent;
		entries = new HashMap<String, IEntry>();
		this.gallery = gallery;
	}
	
	/**
	 * Entries are added in array order, so a later duplicate name wins.
	 */
	public void addEntries(IEntry[] entries) {
		for (IEntry entry : entries) {
			addEntry(entry);
		}
	}

	public void addEntry(IEntry entry) {
		this.entries.put(entry.getName(), entry);
	}

	public IEntry getEntry(String name) {
		return entries.get(name);
	}

	public ICompositeEntry getParent() {
		return parent;
	}

	public boolean isEmpty() {
		return entries.size() == 0;
	}

	/**
	 * Order follows the HashMap, not insertion order or name order.
	 */
	public IEntry[] getEntries() {
		return entries.values().toArray(new IEntry[entries.size()]);
	}

	public String getName() {
		return name;
	}

	/**
	 * Prints this name and then each child's text; a category "A" holding leaf "x" gives "A\nx\n",
	 * and nested categories repeat this recursively.
	 */
	public String toString() {
		StringBuilder builder = new StringBuilder(getName() + "\n");
		for (IEntry kid : getEntries()) {
			builder.append(kid.toString());
		}

		return builder.toString();
	}
	
	/**
	 * Only leaf children are checked and child categories are ignored, so an empty category, or
	 * one with only subcategories, counts as loaded.
	 */
	public boolean isLoaded() {
		for (Map.Entry<String, IEntry> ent : entries.entrySet()) {
			IEntry e = ent.getValue();
			if (e instanceof ILeafEntry && !e.isLoaded()) {
				return false;
			}
		}
		return true;
	}
	
	public boolean isLoading() {
		return loading;
	}
	
	public void setLoading(boolean loading) {
		this.loading = loading;
	}
	
	public void loadCategory() {
		// Does nothing when every leaf is already loaded or a job for this node is still running.
		if (!isLoaded() && !loading) {
			loading = true;
			Job job = new LoadCategoryJob(this, CodeGalleryMessages.getString("CodeGalleryContentHandler_Job_Name")); //$NON-NLS-1$
			job.schedule();
		}
	}

	/**
	 * Runs on the job thread, not the UI thread, which is why login is pushed to the display
	 * below.
	 */
	public void loadContents() throws RemoteException, IOException {
		
		IPath galleryDir = gallery.getGalleryDir();

		// collect the names of all ancestors below the root entry
		ICompositeEntry node = getParent();
		String dir = ""; //$NON-NLS-1$
		List<String> parents = new ArrayList<String>();
		// Walks upward and stops before the root, so the root's name never enters the path. For
		// root > Lang > Strings > this node, parents becomes [Strings, Lang] and dir becomes
		// "Lang/Strings/".
		while (node != null) {
			if (node.getParent() != null) {
				parents.add(node.getName());
				dir = node.getName() + '/' + dir;
			}
			else {
				break;
			}
			node = node.getParent();
		}
		
		File baseDir = galleryDir.toFile();
		galleryDir = galleryDir.append(dir);
		File cacheDir = galleryDir.toFile();
		// For the example above, the cache file is <galleryDir>/Lang/Strings/<name>/<name>.xml.
		IPath catFile = galleryDir.append(getName() + '/' + getName() + ".xml"); //$NON-NLS-1$
		File category = catFile.toFile();
		// Names come from the structure XML. Any cache folder or file that resolves outside the
		// gallery directory, for example through "..", is rejected before any folder or file is
		// created.
		if (!isInsideDir(baseDir, cacheDir) || !isInsideDir(baseDir, category)) {
			throw new IOException(CodeGalleryMessages.getString("CodeGalleryContentHandler_TOC_Read_Error")); //$NON-NLS-1$
		}

		if (!cacheDir.exists() || !cacheDir.isDirectory()) {
			cacheDir.mkdirs();
		}
		
		// Only a missing cache file triggers a fetch, so later loads read the file and do not
		// contact the gallery.
		if (!category.exists()) {
			category.getParentFile().mkdir();
			// Holds the collected ancestor names, nearest first, followed by this node's name.
			String[] parentNames = new String[parents.size() + 1];
			parents.toArray(parentNames);
			parentNames[parentNames.length - 1] = name;
			
			Runnable runnable = new Runnable() {
				
				public void run() {
					LoginActivator.login(gallery, Display.getDefault().getActiveShell());
				}
			};

			// syncExec blocks this job until the login code returns on the UI thread, so the fetch
			// below runs after it.
			Display.getDefault().syncExec(runnable);
			writeCategory(category, gallery.getCategory(parentNames).getSnippets());
		}
		
		FileInputStream in = new FileInputStream(category);
		InputStreamReader isr = new InputStreamReader(in);
		BufferedReader reader = new BufferedReader(isr);
		String aux = ""; //$NON-NLS-1$
		StringBuffer response = new StringBuffer();

		// Reads the whole file into one string and adds a newline after each line.
		while ((aux = reader.readLine()) != null) {
			response.append(aux + "\n"); //$NON-NLS-1$
		}

		in.close();
		aux = response.toString();
		
		if (aux != null) {
			try {
				parseSnippets(aux, this);
			} catch (IOException e) {
				e.printStackTrace();
			} 			
		}
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links before the compare. The base itself counts
	 * as inside. A separator is appended so that a base "/g" does not match "/g2/x".
	 */
	private static boolean isInsideDir(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		if (filePath.equals(basePath)) {
			return true;
		}
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.startsWith(prefix);
	}
	
	/**
	 * Updates only children that are already LeafEntry objects with the same name; snippets with
	 * unknown names are skipped. Each snippet must contain a description element and a code
	 * element. Missing attributes read as empty strings under the DOM API.
	 */
	private void parseSnippets(String snippets, ICompositeEntry category) throws IOException {
		try {
			StringReader stringReader = new StringReader(snippets);
			InputSource inputSource = new InputSource(stringReader);
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// Turns off external entities and external DTD loading, so the parse reads only
				// the given string.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
				Element root = factory
				.newDocumentBuilder().parse(inputSource)
				.getDocumentElement();

				NodeList leavesList = root
				.getElementsByTagName("snippet"); //$NON-NLS-1$
				for (int j = 0, leavesCount = leavesList.getLength(); j < leavesCount; ++j) {
					Element leaf = (Element) leavesList.item(j);
					String name = leaf.getAttribute("name"); //$NON-NLS-1$
					NodeList nl = leaf.getElementsByTagName("description"); //$NON-NLS-1$
					// Only the value of the first child node is used; an empty element gives "".
					Node descNode = nl.item(0).getFirstChild();
					String description = descNode == null ? "" : descNode.getNodeValue(); //$NON-NLS-1$
					nl = leaf.getElementsByTagName("code"); //$NON-NLS-1$
					Node codeNode = nl.item(0).getFirstChild();
					String code = codeNode == null ? "" : codeNode.getNodeValue(); //$NON-NLS-1$
					String author = leaf.getAttribute("author"); //$NON-NLS-1$
					String lastModified = leaf.getAttribute("last_modified"); //$NON-NLS-1$
					String creationDate = leaf.getAttribute("date_entered"); //$NON-NLS-1$
					String rating = leaf.getAttribute("rating"); //$NON-NLS-1$
					IEntry entry = getEntry(name);
					if (entry instanceof LeafEntry) {
						((LeafEntry)entry).updateDetails(description, code, author, rating, creationDate);
					}
				}
				
			} catch (SAXException e) {
				e.printStackTrace();
				// Parser failures become an IOException with a localized message. The outer catch
				// below only prints it, so loadContents does not receive it.
				throw new IOException(CodeGalleryMessages.getString("CodeGalleryContentHandler_TOC_Read_Error")); //$NON-NLS-1$
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
				throw new IOException(CodeGalleryMessages.getString("CodeGalleryContentHandler_TOC_Read_Error")); //$NON-NLS-1$
			} finally {
				stringReader.close();
			}

		} catch (IOException e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Writes a "category" root with one "snippet" child per snippet, holding attributes plus
	 * description and code text children, which is the shape parseSnippets reads back.
	 */
	private void writeCategory(File category, CodeGallerySnippet[] codeGallerySnippets) throws IOException {
		XMLMemento catMemento = XMLMemento.createWriteRoot("category"); //$NON-NLS-1$
		for (int i = 0; i < codeGallerySnippets.length; i++) {
			IMemento snippetMemento = catMemento.createChild("snippet"); //$NON-NLS-1$
			CodeGallerySnippet snippet = codeGallerySnippets[i];
			snippetMemento.putString("name", snippet.getName()); //$NON-NLS-1$
			snippetMemento.putString("author", snippet.getAuthor()); //$NON-NLS-1$
			snippetMemento.putString("last_modified", snippet.getLastModifiedDate());//$NON-NLS-1$
			snippetMemento.putString("date_entered", snippet.getCreationDate());//$NON-NLS-1$
			snippetMemento.putString("rating", snippet.getRating()); //$NON-NLS-1$
			snippetMemento.createChild("description").putTextData(snippet.getDescription()); //$NON-NLS-1$
			snippetMemento.createChild("code").putTextData(snippet.getCode()); //$NON-NLS-1$
			
		}
		FileWriter fw = new FileWriter(category);
		try {
			catMemento.save(fw);
		} finally {
			// Closes the writer even when saving fails.
			fw.close();
		}
	}
	
	/**
	 * Restores the transient gallery reference when the stream carries one.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		if (in instanceof ZCodeGalleryInputStream) {
			gallery = ((ZCodeGalleryInputStream)in).getGallery();
		}
	} 

	/**
	 * Background job that loads one category and always returns OK status, so failures show only
	 * in the log or as the gallery's locked state.
	 */
	private static class LoadCategoryJob extends Job {
		final CompositeEntry entry;
		
		public LoadCategoryJob(CompositeEntry entry, String name) {
			super(name);
			this.entry = entry;
		}
		
		protected IStatus run(IProgressMonitor monitor) {
			try {
				entry.loadContents();
			} catch (RemoteException e) {
				// A RemoteException whose message starts with the localized label marks the
				// gallery locked instead of logging an error.
				if (e.getMessage() != null && e.getMessage().startsWith(CodeGalleryConstants.LOCALIZED_LABEL)) {
					entry.gallery.setLocked(true);
				} else {
					Logger.logError(CodeGalleryMessages.getString("CompositeEntry.4"), e); //$NON-NLS-1$
				}
			} catch (IOException e) {
				Logger.logError(CodeGalleryMessages.getString("CompositeEntry.4"), e); //$NON-NLS-1$
			} finally {
				entry.setLoading(false);
			}
			return Status.OK_STATUS;
		}

	}
}
