/*
 * Runs the Code Gallery view and its dialogs against a gallery server that is started once for the
 * whole class, and checks adding, editing and removing galleries, logging in, caching, rating,
 * suggesting and syncing. The helpers reuse or rebuild the gallery named NAME in the
 * CodeGalleryManager singleton, save the demo credentials and wait for tree items. They go through
 * UiTest's ui, async and waitFor, so widget calls run on the UI thread while the test thread
 * waits. All tests share the server, the manager's galleries, the login file and the gallery cache
 * folders. Several tests therefore first delete the login file, clear the cache or ask for a fresh
 * gallery to start from a known state.
 */
package com.weldevex.php.codegallery.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import codegallery.server.GalleryServer;

import com.weldevex.php.codegallery.CodeGalleryCommunicator;
import com.weldevex.php.codegallery.CodeGalleryManager;
import com.weldevex.php.codegallery.CodeGalleryPlugin;
import com.weldevex.php.codegallery.ZCodeGallery;
import com.weldevex.php.codegallery.model.CompositeEntry;
import com.weldevex.php.codegallery.model.LeafEntry;
import com.weldevex.php.codegallery.model.SkeletonParser;
import com.weldevex.php.codegallery.services.CodeGalleryCategory;
import com.weldevex.php.codegallery.services.CodeGallerySnippet;
import com.weldevex.php.codegallery.ui.actions.NewCodeGalleryAction;
import com.weldevex.php.codegallery.ui.actions.RateEntryAction;
import com.weldevex.php.codegallery.ui.actions.SuggestEntryAction;
import com.weldevex.php.codegallery.ui.actions.SyncAction;
import com.weldevex.php.codegallery.ui.preferences.CodeGalleryPreferencesPage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axis.client.Service;
import org.eclipse.core.internal.registry.ExtensionRegistry;
import org.eclipse.core.runtime.ContributorFactoryOSGi;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/** The jobs of the Code Gallery view on a remote gallery, served by the gallery server stand-in. */
public class RemoteGalleryTest extends UiTest {

	/**
	 * The gallery name the server reports. Tests look it up by this name in the manager, the tree,
	 * the preference string and the server's index.
	 */
	static final String NAME = "PHP Snippets";
	/**
	 * Set in startServer and stopped in stopServer, so every test of the class talks to the same
	 * server.
	 */
	static GalleryServer server;
	/**
	 * The SOAP endpoint built from the server's port; the tests only read it after startServer has
	 * run.
	 */
	static String url;

	@BeforeClass
	public static void startServer() throws Exception {
		// The URL uses the port the server reports through getPort rather than a fixed one, so it
		// is built after the server is up.
		server = GalleryServer.start(0);
		url = "http://localhost:" + server.getPort() + GalleryServer.SOAP_PATH;
	}

	@AfterClass
	public static void stopServer() {
		// Runs once after the last test of the class.
		server.stop();
	}

	/**
	 * Where remembered credentials are kept. Tests delete it to force a login dialog and check it
	 * exists after a successful login.
	 */
	static File loginFile() {
		return CodeGalleryManager.STATE_FOLDER.append(".login").toFile();
	}

	/** The gallery in the view; a new one, without cache, when fresh is set. */
	static ZCodeGallery gallery(final CodeGalleryViewPart view, final boolean fresh) {
		// The work runs on the UI thread, because it touches the manager and the viewer.
		return ui(new Callable<ZCodeGallery>() {
			public ZCodeGallery call() throws Exception {
				CodeGalleryManager manager = CodeGalleryManager.getInstance();
				ZCodeGallery gallery = manager.getGallery(NAME);
				// With fresh=false and a gallery already present, it is returned as is; only the
				// viewer input is reset below.
				if (gallery == null || fresh) {
					// The old gallery's cache is cleared before removal, so the new gallery on the
					// same URL has to fetch its skeleton from the server again.
					if (gallery != null) {
						gallery.clearCache();
						manager.removeGallery(gallery);
					}
					// Each new gallery gets its own Service.
					gallery = new ZCodeGallery(new URL(url), new Service());
					manager.addGallery(gallery);
				}
				// Resetting the input to the manager's galleries makes the tree show an added or
				// replaced gallery.
				view.getViewer().setInput(manager.getGalleries());
				return gallery;
			}
		});
	}

	/** The gallery, its tree loaded, with remembered credentials. */
	static ZCodeGallery loaded(CodeGalleryViewPart view) {
		// The gallery is reused rather than rebuilt, so a cache left by an earlier test may serve
		// the tree.
		ZCodeGallery gallery = gallery(view, false);
		// Credentials are saved before login so that login has them without the test typing into a
		// dialog.
		LoginActivator.saveCredentials(gallery, "demo", "demo");
		LoginActivator.login(gallery, null);
		// The Arrays category showing under the gallery proves the tree was loaded.
		waitForItem(view, NAME, "Arrays");
		return gallery;
	}

	/**
	 * Fills the shell's Text fields in the order controls finds them. Value i goes into the i-th
	 * field, so ("demo", "demo") fills the first two fields and leaves any later ones untouched.
	 */
	static void typeInto(final Shell shell, final String... values) {
		ui(new Runnable() {
			public void run() {
				List<Text> texts = controls(shell, Text.class);
				// More values than fields makes get throw, which ui rethrows on the test thread.
				for (int i = 0; i < values.length; i++) {
					texts.get(i).setText(values[i]);
				}
			}
		});
	}

	/** Gives the gallery dialog the server's URL and, asked for a login, the user's. */
	static void enterUrlAndLogin(Shell dialog) {
		// The URL goes into the dialog's first text field.
		typeInto(dialog, url);
		press(dialog, "OK");
		// Pressing OK with a URL leads to a login dialog, found by its title.
		Shell login = shell(msg("LoginDialog_title"));
		typeInto(login, "demo", "demo");
		press(login, "OK");
		// The gallery dialog closes only once URL and login are accepted, so this wait is the
		// proof of success.
		waitClosed(dialog);
	}

	/**
	 * Reads the snippet from the server through getCategory, not from the tree, so assertions see
	 * what the server stored.
	 */
	static LeafEntry snippet(ZCodeGallery gallery, String category, String name) throws Exception {
		for (CodeGallerySnippet snippet : gallery.getCategory(new String[] { category }).getSnippets()) {
			if (snippet.getName().equals(name)) {
				return new LeafEntry(name, snippet.getDescription(), snippet.getCode(), false, snippet.getAuthor(),
						snippet.getRating(), snippet.getLastModifiedDate(), snippet.getCreationDate());
			}
		}
		// No snippet of that name in the category.
		return null;
	}

	/** Selects the item in the combo as a user does; false when it isn't there. */
	static boolean choose(Combo combo, String item) {
		// indexOf returns -1 for an item the combo does not hold.
		if (combo.indexOf(item) == -1) {
			return false;
		}
		combo.select(combo.indexOf(item));
		// Combo.select sends no Selection event by itself, so the listeners that react to a user's
		// choice are called explicitly.
		combo.notifyListeners(SWT.Selection, new Event());
		return true;
	}

	/**
	 * Waits for a dialog whose title comes from titleKey and whose label shows messageKey's text,
	 * presses OK, and waits until it is gone.
	 */
	static void confirm(String titleKey, String messageKey) {
		Shell shell = shell(msg(titleKey));
		waitShows(shell, msg(messageKey));
		press(shell, "OK");
		waitClosed(shell);
	}

	@Test
	public void configureAddsGalleryThatComesBackAfterRestart() throws Exception {
		final CodeGalleryViewPart view = openView();
		// Any gallery named NAME is removed first, so that adding it through the preferences is a
		// real addition.
		ui(new Runnable() {
			public void run() {
				ZCodeGallery gallery = CodeGalleryManager.getInstance().getGallery(NAME);
				if (gallery != null) {
					CodeGalleryManager.getInstance().removeGallery(gallery);
				}
			}
		});
		// The action opens the modal preference dialog, so it is started without waiting and the
		// dialog is found afterwards.
		start(view, NewCodeGalleryAction.class);
		final Shell preferences = shellOf(PreferenceDialog.class);
		// The page first reports the license_error message as a WARNING; the test waits for that
		// state before adding a gallery.
		waitFor("licence warning", new Callable<Boolean>() {
			public Boolean call() {
				// A JFace dialog stores itself as its shell's data, which gives the page from the
				// shell.
				CodeGalleryPreferencesPage page = (CodeGalleryPreferencesPage) ((PreferenceDialog) preferences
						.getData()).getSelectedPage();
				return msg("PreferencePage.license_error").equals(page.getMessage())
						&& page.getMessageType() == IMessageProvider.WARNING;
			}
		});
		// Add opens the new-gallery dialog, which enterUrlAndLogin fills.
		press(preferences, msg("CodeGalleryPreferencesBlock_Add_Button_Text"));
		enterUrlAndLogin(shell(msg("NewCodeGalleryDialog_New_Title")));
		// The gallery counts as added once a row of the preference table reads NAME.
		waitFor("the gallery in the list", new Callable<Boolean>() {
			public Boolean call() {
				for (TableItem item : controls(preferences, Table.class).get(0).getItems()) {
					if (item.getText().equals(NAME)) {
						return true;
					}
				}
				return false;
			}
		});
		// Apply and Close writes the preferences; until then nothing of the new gallery need be
		// saved.
		press(preferences, "Apply and Close");
		waitClosed(preferences);
		waitForItem(view, NAME);
		// The compiled preference holds name, separator and URL together, so a plain contains
		// check finds the gallery's part.
		String saved = CodeGalleryPlugin.getDefault().getPreferenceStore()
				.getString(CodeGalleryManager.COMPILED_URL_PREFERENCE);
		assertTrue(saved, saved.contains(NAME + CodeGalleryManager.URL_SEPARATOR + url));
		// The gallery folder holds a codegallery.xml whose root element carries the gallery's name
		// and URL.
		Element written = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
				CodeGalleryManager.getInstance().getGallery(NAME).getGalleryDir().append("codegallery.xml").toFile())
				.getDocumentElement();
		assertEquals(NAME, written.getAttribute("name"));
		assertEquals(url, written.getAttribute("url"));
		// A new CodeGalleryManager built from the saved state finds the gallery with the same URL,
		// as it would after a restart.
		assertEquals(url, ui(new Callable<String>() {
			public String call() {
				return new CodeGalleryManager().getGallery(NAME).getUrlString();
			}
		}));
	}

	@Test
	public void newGalleryDialogRefusesEmptyMalformedAndUnreachableUrls() {
		// open blocks until the dialog closes, so it is called without waiting.
		async(new Runnable() {
			public void run() {
				new NewCodeGalleryDialog(Display.getDefault().getActiveShell(), false).open();
			}
		});
		Shell shell = shell(msg("NewCodeGalleryDialog_New_Title"));
		// The field is given text and then emptied, so the empty-URL message comes from the change
		// to empty.
		typeInto(shell, "x");
		typeInto(shell, "");
		waitShows(shell, msg("NewCodeGalleryDialog_Url_Field_Error_Text"));
		// Text that is no URL is refused on OK with the invalid-URL message.
		typeInto(shell, "no url");
		press(shell, "OK");
		waitShows(shell, msg("NewCodeGalleryDialog_Invalid_Url_Error"));
		// A well-formed URL on port 1 of localhost, where the test expects no gallery to answer,
		// gives the general error.
		typeInto(shell, "http://localhost:1/codegallery");
		press(shell, "OK");
		waitShows(shell, msg("NewCodeGalleryDialog_GeneralError"));
		press(shell, "Cancel");
		waitClosed(shell);
	}

	@Test
	public void editAndRemoveGalleryOnPreferencePage() {
		final CodeGalleryViewPart view = openView();
		// The instance before editing, kept to show that editing replaces it.
		ZCodeGallery original = gallery(view, false);
		start(view, NewCodeGalleryAction.class);
		final Shell preferences = shellOf(PreferenceDialog.class);
		// waitFor hands back the table once the preference page has built it.
		final Table table = waitFor("the list", new Callable<Table>() {
			public Table call() {
				return controls(preferences, Table.class).get(0);
			}
		});
		// Selects the NAME row and fires Selection so the page's buttons react; false when the row
		// is missing, which makes waitFor retry.
		final Callable<Boolean> selectGallery = new Callable<Boolean>() {
			public Boolean call() {
				for (int i = 0; i < table.getItemCount(); i++) {
					if (table.getItem(i).getText().equals(NAME)) {
						table.setSelection(i);
						table.notifyListeners(SWT.Selection, new Event());
						return true;
					}
				}
				return false;
			}
		};
		waitFor("selecting the gallery", selectGallery);
		press(preferences, msg("CodeGalleryPreferencesBlock_Edit_Button_Text"));
		// The edit dialog has its own title but takes the same URL and login steps as the new one.
		enterUrlAndLogin(shell(msg("NewCodeGalleryDialog_Edit_Title")));
		// Read right after the edit dialog closed, before removal, so it is the gallery that
		// editing produced.
		final ZCodeGallery edited = ui(new Callable<ZCodeGallery>() {
			public ZCodeGallery call() {
				return CodeGalleryManager.getInstance().getGallery(NAME);
			}
		});
		// The row is selected again before Remove, and the wait lasts until the edited gallery's
		// row is present.
		waitFor("selecting the edited gallery", selectGallery);
		press(preferences, msg("CodeGalleryPreferencesBlock_Remove_Button_Text"));
		// Removal must show both in the table, where no row reads NAME, and in the manager, which
		// no longer has the gallery.
		waitFor("the gallery removed", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !selectGallery.call() && CodeGalleryManager.getInstance().getGallery(NAME) == null;
			}
		});
		// The manager already lost the gallery before Cancel, as the check above saw.
		press(preferences, "Cancel");
		waitClosed(preferences);
		// Editing builds a new gallery object that keeps the server's URL.
		assertNotSame(original, edited);
		assertEquals(url, edited.getUrlString());
	}

	@Test
	public void expandingGalleryLogsInAndLoadsTreeThenReadsCache() throws Exception {
		// Without the login file there are no remembered credentials, so expanding must ask for a
		// login.
		loginFile().delete();
		final CodeGalleryViewPart view = openView();
		// A fresh gallery has no cache, so expanding fetches the skeleton from the server.
		final ZCodeGallery gallery = gallery(view, true);
		// Expanding opens the modal login dialog, so it is done without waiting.
		async(new Runnable() {
			public void run() {
				view.getViewer().setExpandedState(gallery, true);
			}
		});
		Shell login = shell(msg("LoginDialog_title"));
		// A wrong password closes the dialog, and a new login dialog then shows the invalid-login
		// message.
		typeInto(login, "demo", "wrong");
		press(login, "OK");
		waitClosed(login);
		login = shell(msg("LoginDialog_title"));
		waitShows(login, msg("CodeGalleryViewPart_Invalid_Login"));
		typeInto(login, "demo", "demo");
		press(login, "OK");
		// Items two levels deep in Strings and one level deep in Arrays prove the whole tree was
		// loaded.
		waitForItem(view, NAME, "Strings", "Validation", "Validate e-mail");
		waitForItem(view, NAME, "Arrays", "Pluck column");
		// A successful login leaves the login file, and loading leaves skeleton.cache in the
		// gallery folder.
		assertTrue(loginFile().exists());
		assertTrue(gallery.getGalleryDir().append("skeleton.cache").toFile().exists());

		// A new gallery object on the same URL reads the three top-level categories and logs in
		// with the remembered credentials, without a dialog.
		ZCodeGallery again = new ZCodeGallery(new URL(url), new Service());
		assertEquals(3, again.getEntries().length);
		assertTrue(LoginActivator.login(again, null));
		assertTrue(again.getSkeleton().contains("Pluck column"));

		// an indented skeleton reads the same
		CompositeEntry root = (CompositeEntry) SkeletonParser.parse("<toc>\n  <category name=\"Arrays\">\n"
				+ "    <snippet name=\"Pluck column\" last_modified=\"7/7/08\"/>\n  </category>\n</toc>\n", again);
		assertEquals(1, ((CompositeEntry) root.getEntry("Arrays")).getEntries().length);

		// a cache of an hour is fresh, also west of UTC; one of a year and some days is not
		File cache = again.getGalleryDir().append("skeleton.cache").toFile();
		TimeZone zone = TimeZone.getDefault();
		// The default zone is switched to one west of UTC to show that an hour-old cache stays
		// fresh there too; finally restores it because the default zone is shared by the whole
		// JVM.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			// 3600 * 1000L = 3,600,000 ms, one hour back.
			cache.setLastModified(System.currentTimeMillis() - 3600 * 1000L);
			assertTrue(again.isCacheFresh());
			// 369 * 24 * 3600 = 31,881,600 still fits an int. The trailing 1000L makes the product
			// a long, 31,881,600,000 ms, which an int would overflow.
			cache.setLastModified(System.currentTimeMillis() - 369 * 24 * 3600 * 1000L);
			assertFalse(again.isCacheFresh());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void skeletonIsFetchedOnceAndOutsideTheUiThread() throws Exception {
		// fetching opens when getSkeleton starts; fetch holds getSkeleton until the test lets it
		// go.
		final CountDownLatch fetching = new CountDownLatch(1);
		final CountDownLatch fetch = new CountDownLatch(1);
		// This subclass blocks inside getSkeleton, so the test can look at jobs and at the UI
		// thread while a fetch is under way.
		final ZCodeGallery gallery = new ZCodeGallery(new URL(url), new Service()) {
			public String getSkeleton() throws RemoteException {
				fetching.countDown();
				try {
					fetch.await();
				} catch (InterruptedException e) {
				}
				return super.getSkeleton();
			}
		};
		// With the cache cleared, getEntries must fetch the skeleton.
		gallery.clearCache();
		LoginActivator.saveCredentials(gallery, "demo", "demo");
		final CountDownLatch answered = new CountDownLatch(1);
		try {
			// Two calls while the first fetch is blocked; the job count below shows the second
			// does not start another fetch.
			gallery.getEntries();
			gallery.getEntries();
			int jobs = 0;
			// find(null) lists every job; only those named by the ZCodeGallery.2 message are
			// counted.
			for (Job job : Job.getJobManager().find(null)) {
				jobs += job.getName().equals(msg("ZCodeGallery.2")) ? 1 : 0;
			}
			assertEquals(1, jobs);
			// getSkeleton has started by now, in whichever thread runs the fetch.
			assertTrue(fetching.await(10, TimeUnit.SECONDS));
			// The runnable can run only if the UI thread is free, which shows the blocked fetch is
			// not holding it.
			async(new Runnable() {
				public void run() {
					answered.countDown();
				}
			});
			assertTrue("the UI thread answers while the skeleton is fetched", answered.await(10, TimeUnit.SECONDS));
		} finally {
			// Released in finally, so the fetch does not stay blocked when an assertion above
			// fails.
			fetch.countDown();
		}
		// Once released, the fetched skeleton yields the three top-level categories.
		waitFor("the skeleton", new Callable<Boolean>() {
			public Boolean call() {
				return gallery.getEntries().length == 3;
			}
		});
	}

	@Test
	public void unreachableConfiguredGalleryIsReportedAtStart() {
		IPreferenceStore store = CodeGalleryPlugin.getDefault().getPreferenceStore();
		String saved = store.getString(CodeGalleryManager.COMPILED_URL_PREFERENCE);
		// One configured gallery, Down, on port 1 of localhost, written as name, separator, URL,
		// separator.
		store.setValue(CodeGalleryManager.COMPILED_URL_PREFERENCE, "Down" + CodeGalleryManager.URL_SEPARATOR
				+ "http://localhost:1/codegallery" + CodeGalleryManager.URL_SEPARATOR);
		// A one-slot array carries the manager out of the runnable.
		final CodeGalleryManager[] started = new CodeGalleryManager[1];
		try {
			// Building the manager reports the unreachable gallery in a modal dialog, so it is
			// built without waiting and confirm closes the dialog.
			async(new Runnable() {
				public void run() {
					started[0] = new CodeGalleryManager();
				}
			});
			confirm("CodeGalleryManager.4", "CodeGalleryManager.12");
			// started[0] is set only after the constructor returns, which happens once the dialog
			// is confirmed.
			waitFor("the manager", new Callable<CodeGalleryManager>() {
				public CodeGalleryManager call() {
					return started[0];
				}
			});
			// The unreachable gallery is not added to the manager.
			assertNull(started[0].getGallery("Down"));
		} finally {
			// Restored in finally, so later managers read the configuration of the earlier tests.
			store.setValue(CodeGalleryManager.COMPILED_URL_PREFERENCE, saved);
		}
	}

	@Test
	public void selectingRemoteSnippetLoadsCategoryAndShowsDetails() {
		UserGalleryTest.addEntry(UserGalleryTest.entry("Local"));
		final CodeGalleryViewPart view = openView();
		// A fresh gallery without cache, so its categories are not loaded when first selected.
		gallery(view, true);
		ZCodeGallery gallery = loaded(view);
		// another entry selected while the category loads keeps its details
		final TreeItem local = waitForItem(view, UserGalleryTest.USER, "Local");
		final TreeItem remote = waitForItem(view, NAME, "Strings", "Truncate text");
		final TreeItem category = waitForItem(view, NAME, "Strings");
		// The remote snippet is selected, which starts loading its category, and the local entry
		// is selected at once afterwards.
		ui(new Runnable() {
			public void run() {
				view.getViewer().setSelection(new StructuredSelection(remote.getData()), true);
				view.getViewer().setSelection(new StructuredSelection(local.getData()), true);
			}
		});
		// Waits until loading has finished, so a late load cannot still change the details.
		waitFor("the category loaded", new Callable<Boolean>() {
			public Boolean call() {
				CompositeEntry strings = (CompositeEntry) category.getData();
				return strings.isLoaded() && !strings.isLoading();
			}
		});
		// The first detail field holds the author; Bob is the local entry's author from
		// UserGalleryTest.entry, so its details were kept.
		assertEquals("Bob", ui(new Callable<String>() {
			public String call() {
				return controls(view.detailsPane, Text.class).get(0).getText();
			}
		}));
		// The detail Text fields read author, two dates and description in that order, and the
		// code goes into the StyledText.
		UserGalleryTest.select(view, NAME, "Strings", "Slugify");
		waitFor("the details", new Callable<Boolean>() {
			public Boolean call() {
				StringBuilder texts = new StringBuilder();
				for (Text text : controls(view.detailsPane, Text.class)) {
					texts.append(text.getText()).append('|');
				}
				return texts.toString().equals(
						"alice|4/2/08|5/20/08|Turns a title into a lowercase, dash separated URL slug.|")
						&& controls(view.detailsPane, StyledText.class).get(0).getText().startsWith("function slugify");
			}
		});
		// Loading a category caches it as Category/Category.xml in the gallery folder.
		assertTrue(gallery.getGalleryDir().append("Strings/Strings.xml").toFile().exists());
	}

	@Test
	public void categoryLoadRefusedForLoginLocksGallery() throws Exception {
		// No login file and no cache, so loading the category has to ask for a login.
		loginFile().delete();
		final ZCodeGallery gallery = new ZCodeGallery(new URL(url), new Service());
		gallery.clearCache();
		// A category built by hand under a ROOT entry, holding one snippet, so loadCategory runs
		// without the view.
		CompositeEntry category = new CompositeEntry("Arrays", new CompositeEntry("ROOT", gallery), gallery);
		category.addEntry(new LeafEntry("Pluck column", "7/7/08", category));
		category.loadCategory();
		Shell login = shell(msg("LoginDialog_title"));
		// Cancelling the login leaves the gallery locked.
		press(login, "Cancel");
		waitFor("the gallery locked", new Callable<Boolean>() {
			public Boolean call() {
				return gallery.isLocked();
			}
		});
	}

	@Test
	public void rateSendsVoteAndServerRatingChanges() throws Exception {
		final CodeGalleryViewPart view = openView();
		ZCodeGallery gallery = loaded(view);
		UserGalleryTest.select(view, NAME, "Arrays", "Pluck column");
		// The vote is cast only once the snippet's category has loaded.
		waitFor("the category loaded", new Callable<Boolean>() {
			public Boolean call() {
				return ((LeafEntry) item(view, NAME, "Arrays", "Pluck column").getData()).isLoaded();
			}
		});
		start(view, RateEntryAction.class);
		Shell rate = shell(msg("SuggestAndVoteEntryDialog_Vote_Title"));
		ui(new Runnable() {
			public void run() {
				// Picks the fourth choice of the vote combo.
				controls(rate, Combo.class).get(0).select(3);
			}
		});
		press(rate, "OK");
		confirm("CodeGalleryManager.6", "CodeGalleryManager.7");
		// Read back from the server, so this checks the stored rating, not the tree.
		assertEquals("4.0", snippet(gallery, "Arrays", "Pluck column").getRating());
	}

	@Test
	public void suggestSendsUserEntryToChosenCategory() throws Exception {
		UserGalleryTest.addEntry(UserGalleryTest.entry("Shared"));
		final CodeGalleryViewPart view = openView();
		ZCodeGallery gallery = loaded(view);
		// A second gallery whose category lookup throws, named Other, to test the dialog's
		// handling of a failed lookup.
		final ZCodeGallery other = new ZCodeGallery(new URL(url), new Service()) {
			public String getName() {
				return "Other";
			}

			public CodeGalleryCategory getCategory(String[] path) throws RemoteException {
				throw new RemoteException("no categories");
			}
		};
		// Added to the manager so the suggest dialog lists it among the galleries.
		CodeGalleryManager.getInstance().addGallery(other);
		UserGalleryTest.select(view, UserGalleryTest.USER, "Shared");
		start(view, SuggestEntryAction.class);
		final Shell suggest = shell(msg("SuggestEntryDialog_Title"));
		try {
			waitFor("the galleries and categories", new Callable<Boolean>() {
				public Boolean call() {
					// The check chooses NAME, then Other: the category combo must then be empty
					// with OK disabled. Choosing NAME again must list Strings, Arrays and Files.
					// Any miss returns false, so waitFor tries again while the dialog is still
					// filling.
					List<Combo> combos = controls(suggest, Combo.class);
					// a gallery whose categories can't be had leaves none of the previous one's
					if (!choose(combos.get(0), NAME) || !choose(combos.get(0), "Other")
							|| combos.get(1).getItemCount() != 0 || button(suggest, "OK").isEnabled()
							|| !choose(combos.get(0), NAME)
							|| !String.join(",", combos.get(1).getItems()).equals("Strings,Arrays,Files")) {
						return false;
					}
					// Index 1 is Arrays, where the snippet is then checked.
					combos.get(1).select(1);
					return true;
				}
			});
		} finally {
			// Other is removed in finally, so later tests do not see it in the manager.
			ui(new Runnable() {
				public void run() {
					CodeGalleryManager.getInstance().removeGallery(other);
				}
			});
		}
		press(suggest, "OK");
		confirm("CodeGalleryManager.0", "CodeGalleryManager.3");
		// The entry's code, echo 'Shared';, now lives in the server's Arrays category.
		assertEquals("echo 'Shared';", snippet(gallery, "Arrays", "Shared").getCode());
	}

	@Test
	public void syncReloadsTreeFromServer() throws Exception {
		final CodeGalleryViewPart view = openView();
		ZCodeGallery gallery = loaded(view);
		// Suggested straight to the server, past the view, so the tree does not know of it until a
		// sync.
		gallery.suggest(new String[] { "Files" }, new CodeGallerySnippet("Read lines", "Ann", "1/1/09", "1/1/09",
				"", "file('a.txt');", "Reads a file's lines."));
		// Before the sync the tree shows no such item.
		assertNull(ui(new Callable<Object>() {
			public Object call() {
				return item(view, NAME, "Files", "Read lines");
			}
		}));
		// The gallery is selected so the sync action works on it.
		UserGalleryTest.select(view, NAME);
		ui(new Runnable() {
			public void run() {
				action(view, SyncAction.class).run();
			}
		});
		waitForItem(view, NAME, "Files", "Read lines");
	}

	@Test
	public void contributedGalleryIsLoaded() throws Exception {
		ExtensionRegistry registry = (ExtensionRegistry) Platform.getExtensionRegistry();
		// The temporary user token both adds the contribution and removes its extensions below.
		Object token = registry.getTemporaryUserToken();
		String xml = "<plugin><extension point=\"com.weldevex.php.codegallery.codeGallery\">"
				+ "<CodeGallery url=\"" + url + "\"/></extension></plugin>";
		// The contribution declares a gallery at the server's URL and is credited to the plugin's
		// bundle.
		registry.addContribution(new ByteArrayInputStream(xml.getBytes()),
				ContributorFactoryOSGi.createContributor(CodeGalleryPlugin.getDefault().getBundle()), false, null,
				null, token);
		try {
			// A new manager reads the extension point and fetches the gallery's name from the
			// server.
			ZCodeGallery gallery = ui(new Callable<ZCodeGallery>() {
				public ZCodeGallery call() {
					return new CodeGalleryManager().getGallery(NAME);
				}
			});
			// A gallery that comes from a contribution is marked dirty.
			assertTrue(gallery.isDirty());
			assertEquals(url, gallery.getUrlString());
		} finally {
			// Every extension of the point is removed in finally, so later managers do not see the
			// contributed gallery.
			for (IExtension extension : registry.getExtensionPoint("com.weldevex.php.codegallery.codeGallery")
					.getExtensions()) {
				registry.removeExtension(extension, token);
			}
		}
	}

	@Test
	public void communicatorReadsGalleryFiles() throws Exception {
		// The communicator uses the plain server address, without the SOAP path.
		String base = "http://localhost:" + server.getPort();
		assertTrue(CodeGalleryCommunicator.fetchToc(base).contains("<category name=\"Strings\">"));
		assertTrue(CodeGalleryCommunicator.fetchFile(base, "Arrays").contains("Array to CSV line"));
		assertTrue(CodeGalleryCommunicator.fetchCodeGalleryIndex(base).contains("name=\"" + NAME + "\""));
		// A category's file holds only its own snippets: the Arrays snippet is missing from
		// Strings.
		assertFalse(CodeGalleryCommunicator.fetchFile(base, "Strings").contains("Array to CSV line"));
	}
}
