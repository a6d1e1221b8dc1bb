/*
 * Wraps a SOAP code-gallery stub with a per-gallery disk cache of the entry skeleton. Construction
 * resolves the gallery name from the remote properties and derives a cache directory under the
 * manager's state folder. When entries are requested, a fresh cache file is deserialized at once.
 * Otherwise a background job logs in on the UI thread, fetches and parses the skeleton, writes the
 * cache, stores the entries and notifies listeners. Invalidation and cache expiry delete the whole
 * gallery directory.
 */
package com.weldevex.php.codegallery;

import com.weldevex.php.codegallery.logger.Logger;
import com.weldevex.php.codegallery.model.CodeGalleryContentHandler;
import com.weldevex.php.codegallery.model.CompositeEntry;
import com.weldevex.php.codegallery.model.ICompositeEntry;
import com.weldevex.php.codegallery.model.IEntry;
import com.weldevex.php.codegallery.model.SkeletonParser;
import com.weldevex.php.codegallery.services.CodeGalleryProperties;
import com.weldevex.php.codegallery.services.CodeGallerySoapBindingStub;
import com.weldevex.php.codegallery.ui.LoginActivator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.xml.rpc.Service;

import org.apache.axis.AxisFault;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;

/**
 * Class representing a code gallery.
 * 
 */
public class ZCodeGallery extends CodeGallerySoapBindingStub {
	
	public static int mode = 0;
	protected CodeGalleryProperties properties;
	/**
	 * Top-level children of the parsed composite skeleton; null until a cache read or the load job
	 * succeeds.
	 */
	private IEntry[] entries;
	/**
	 * Set once entries are stored; while false, each loadSkeleton call tries the cache or the
	 * remote fetch again.
	 */
	private boolean skeletonLoaded;
	private boolean dirty;
	private String name;
	protected boolean locked = false;
	
	private IPath cacheFile;
	private static final int MAX_CACHE_AGE_DAYS = 7;
	/**
	 * Last scheduled load job, kept so a second request does not start another while this one is
	 * still pending or running.
	 */
	private Job loadSkeletonJob;
	
	
	public ZCodeGallery() throws AxisFault {
		super();
		init();
	}

	public ZCodeGallery(URL endpointUrl, Service service) throws AxisFault {
		super(endpointUrl, service);
		init();
	}
	
	private void init() throws AxisFault {
		// a gallery needs its name for a cache dir, and that dir stays inside the state folder
		if (getName() == null || getGalleryDir().segmentCount() <= CodeGalleryManager.STATE_FOLDER.segmentCount()
				|| !CodeGalleryManager.STATE_FOLDER.isPrefixOf(getGalleryDir())) {
			throw new AxisFault(CodeGalleryMessages.getString("ZCodeGallery.0"));
		}
		// The cache file path is fixed here; the directory itself may later be deleted and is
		// recreated on demand.
		cacheFile = getGalleryDir().append("skeleton.cache");
		ensureCacheDir();
	}
	
	private void ensureCacheDir() {
		File dir = getGalleryDir().toFile();
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	private IPath getCacheFile() {
		// clearCache can remove the whole gallery directory, so it is recreated before every use
		// of the path.
		ensureCacheDir();
		return cacheFile;
	}
	
	public ZCodeGallery getThis() {
		return this;
	}

	/**
	 * The directory for caching this instance, useful for all code
	 * specific to <em>this</em> instance.
	 * @return Cache dir
	 */
	public IPath getGalleryDir() {
		// Reading the name may trigger a remote properties call when no name has been set.
		return CodeGalleryManager.STATE_FOLDER.append(getName());
	}
	
	public String endpointString() {
	    return cachedEndpoint.toString();
	}

	public String getUrlString() {
		return endpointString();
	}

	public void loadEntries() {
		loadSkeleton();
	}

	public void refresh() {
		invalidate();
	}

	public boolean isLocal() {
		return false;
	}

    /**
     * Loading may only schedule a background job and return, so an early call can yield an empty
     * array until the job stores entries. When entries exist and mode is 0, a copy of the array is
     * returned so callers cannot replace the stored elements; otherwise an empty array is
     * returned.
     */
    public IEntry[] getEntries() {
    	loadSkeleton();
    	IEntry[] result;
    	if (entries != null) {
    		result = new IEntry[entries.length];
    		System.arraycopy(entries, 0, result, 0, entries.length);
    		if (mode == 0) {
    			return result;
    		}
    	}
    	result = new IEntry[0];
		return result;
    }

	private void setEntries(IEntry entry) {
		// Precondition: the parsed skeleton root must be composite; its children become the
		// entries.
		assert entry instanceof ICompositeEntry;
		entries = ((ICompositeEntry)entry).getEntries();
		skeletonLoaded = true;
	}
    
    public void loadSkeleton() {
    	// A loaded skeleton is kept until invalidate resets the flag.
    	if (!skeletonLoaded) {
			if (isCacheFresh()) {
				try {
					readCacheFile();
					return;
				} catch (Exception e) { //Just update if read failed
					// An unreadable or corrupt cache falls back to a remote fetch.
					scheduleSkeletonJob();
					if (mode == 0) return;
				}
			}
			scheduleSkeletonJob();
		}
	}
	
	private void scheduleSkeletonJob() {
		// Job.NONE means the job is neither waiting nor running, so only then is a new one
		// created.
		if (loadSkeletonJob != null && loadSkeletonJob.getState() != Job.NONE) {
			return; // already loading
		}
		loadSkeletonJob = new LoadSkeletonJob(this, CodeGalleryMessages.getString("ZCodeGallery.2"));
		loadSkeletonJob.schedule();
	}
	
	private void readCacheFile() throws Exception {
		ZCodeGalleryInputStream in = null;
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(getCacheFile().toFile());
			in = new ZCodeGalleryInputStream(inputStream, this);
			CompositeEntry entry = (CompositeEntry) in.readObject();
			setEntries(entry);
		} finally {
			// Closing the object stream also closes the file stream; the raw stream is closed
			// directly only when the wrapper was never built.
			if (in != null) {
				in.close();
			} else if (inputStream != null) {
				inputStream.close();
			}
		}
	}
	
	public boolean isCacheFresh() {

		File cacheFile = getCacheFile().toFile();
		if (!cacheFile.exists()) {
			return false;
		}
		// An expired file is removed along with the whole gallery directory, so the caller falls
		// back to a remote fetch.
		if (isExpired(cacheFile)) {
			cacheFile.delete();
			clearCache();
			return false;
		}
		return true;
	}
	
	private boolean isExpired(File cacheFile) {
		// Age is truncated to whole days: a file 6 days 23 hours old counts as 6 and stays fresh,
		// while one 7 days old is expired. A modification time in the future gives a negative age
		// and never expires.
		long age = System.currentTimeMillis() - cacheFile.lastModified();
		if (TimeUnit.MILLISECONDS.toDays(age) >= MAX_CACHE_AGE_DAYS) {
			return true;
		}
		return false;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	@Override
	public CodeGalleryProperties getProperties ()throws RemoteException {
		// The first fetched properties are kept for the life of this instance; a null result would
		// be fetched again on the next call.
		if(properties == null){
			properties = super.getProperties();
		}
		return properties;
	}

	public boolean isDirty() {
		return dirty;
	}
	
	public void invalidate() {
		// Resetting the flag and deleting the cache makes the next loadSkeleton fetch from the
		// server.
		skeletonLoaded = false;
		clearCache();
	}
	
	@Override
	public String toString() {
		// Falls back to the remote gallery name plus endpoint; if that call fails, the unset name
		// is returned.
		if (name != null && name.length() > 0) {
			return name;
		} else {
			try {
				return getProperties().getGalleryName() + " [" + endpointString() + "]"; 
			} catch (RemoteException e) {
				return name;
			}
		}
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public String getName() {
		// On a remote failure the error is logged and null is returned, which makes init reject
		// the gallery.
		if (name == null) {
			try {
				name = getProperties().getGalleryName();
			} catch (RemoteException e) {
				Logger.logError(e);
			}
		}		
		return name;
	}
	
	public void addListener(CodeGalleryContentHandler.Listener listener) {
		
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public void clearCache() {
		deleteRecursively(getGalleryDir().toFile());
	}
	
	/**
	 * Lists the children and deletes subdirectories and then the remaining entries recursively. It
	 * stops with false at the first failed deletion, and finally deletes the directory itself. For
	 * a plain file, listFiles gives null, so only the final delete runs.
	 */
	private boolean deleteRecursively(File dir) {
		File[] files = dir.listFiles();
		if (files != null && files.length > 0) {
			List subdirs = new ArrayList(files.length/5);
			List directFiles = new ArrayList(files.length);
			for (int i = 0; mode != 0 && i == 0 || i < files.length; i++) {
				if (files[i].isDirectory()) {
					subdirs.add(files[i]);
					if (mode != 0) {
						directFiles.add(files[i]);
					}
				} else {
					directFiles.add(files[i]);
				}
			}
			for (int i = 0; mode != 0 && i == 0 || i < subdirs.size(); i++) {
				if (!deleteRecursively((File)subdirs.get(i))) {
					return false;
				}
			}
			for (int i = 0; mode != 0 && i == 0 || i < directFiles.size(); i++) {
				if (!deleteRecursively((File)directFiles.get(i))) {
					return false;
				}
			}
		}
		return dir.delete();
	}
	
	private static final class LoadSkeletonJob extends Job {

		final ZCodeGallery gallery;
		public LoadSkeletonJob(ZCodeGallery gallery, String name) {
			super(name);
			this.gallery = gallery;
		}
		
		protected IStatus run(IProgressMonitor monitor) {
			// only the login needs the UI thread; the fetch runs in this job
			final boolean[] loggedIn = new boolean[1];
			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					loggedIn[0] = LoginActivator.login(gallery, Display.getDefault().getActiveShell());
				}
			});
			try {
				if (loggedIn[0]) {
					// The cache is written before the entries are stored and listeners are
					// notified, so a failed write leaves the gallery unloaded and a later request
					// retries.
					IEntry entry = SkeletonParser.parse(gallery.getSkeleton(), gallery);
					saveSkeleton(entry);
					gallery.setEntries(entry);
					CodeGalleryContentHandler.getInstance().notifyListener(entry);
				}
			} catch (Exception e) {
				Logger.logError(CodeGalleryMessages.getString("ZCodeGallery.0"), e);
			}
			// Caught failures are only logged; the job still reports OK.
			return Status.OK_STATUS;
		}
		
		private void saveSkeleton(IEntry entry) throws IOException {
			ObjectOutputStream out = null;
			try {
				// Overwrites any previous cache file; closing the object stream closes this file
				// stream too.
				FileOutputStream outputStream = new FileOutputStream(gallery.getCacheFile().toFile());
				out = new ObjectOutputStream(outputStream);
				out.writeObject(entry);
			} finally {
				if (out != null) {
					out.close();
				}
			}
		}
	}
}
