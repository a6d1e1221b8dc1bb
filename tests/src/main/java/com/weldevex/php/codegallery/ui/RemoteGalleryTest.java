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
import com.weldevex.php.codegallery.services.CodeGallerySnippet;
import com.weldevex.php.codegallery.ui.actions.NewCodeGalleryAction;
import com.weldevex.php.codegallery.ui.actions.RateEntryAction;
import com.weldevex.php.codegallery.ui.actions.SuggestEntryAction;
import com.weldevex.php.codegallery.ui.actions.SyncAction;
import com.weldevex.php.codegallery.ui.preferences.CodeGalleryPreferencesPage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.axis.client.Service;
import org.eclipse.core.internal.registry.ExtensionRegistry;
import org.eclipse.core.runtime.ContributorFactoryOSGi;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs of the Code Gallery view on a remote gallery, served by the gallery server stand-in. */
public class RemoteGalleryTest extends UiTest {

	static final String NAME = "PHP Snippets";
	static GalleryServer server;
	static String url;

	@BeforeClass
	public static void startServer() throws Exception {
		server = GalleryServer.start(0);
		url = "http://localhost:" + server.getPort() + GalleryServer.SOAP_PATH;
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	static File loginFile() {
		return CodeGalleryManager.STATE_FOLDER.append(".login").toFile();
	}

	/** The gallery in the view; a new one, without cache, when fresh is set. */
	static ZCodeGallery gallery(final CodeGalleryViewPart view, final boolean fresh) {
		return ui(new Callable<ZCodeGallery>() {
			public ZCodeGallery call() throws Exception {
				CodeGalleryManager manager = CodeGalleryManager.getInstance();
				ZCodeGallery gallery = manager.getGallery(NAME);
				if (gallery == null || fresh) {
					if (gallery != null) {
						gallery.clearCache();
						manager.removeGallery(gallery);
					}
					gallery = new ZCodeGallery(new URL(url), new Service());
					manager.addGallery(gallery);
				}
				view.getViewer().setInput(manager.getGalleries());
				return gallery;
			}
		});
	}

	/** The gallery, its tree loaded, with remembered credentials. */
	static ZCodeGallery loaded(CodeGalleryViewPart view) {
		ZCodeGallery gallery = gallery(view, false);
		LoginActivator.saveCredentials(gallery, "demo", "demo");
		LoginActivator.login(gallery, null);
		waitForItem(view, NAME, "Arrays");
		return gallery;
	}

	static void typeInto(final Shell shell, final String... values) {
		ui(new Runnable() {
			public void run() {
				List<Text> texts = controls(shell, Text.class);
				for (int i = 0; i < values.length; i++) {
					texts.get(i).setText(values[i]);
				}
			}
		});
	}

	/** Gives the gallery dialog the server's URL and, asked for a login, the user's. */
	static void enterUrlAndLogin(Shell dialog) {
		typeInto(dialog, url);
		press(dialog, "OK");
		Shell login = shell(msg("LoginDialog_title"));
		typeInto(login, "demo", "demo");
		press(login, "OK");
		waitClosed(dialog);
	}

	static LeafEntry snippet(ZCodeGallery gallery, String category, String name) throws Exception {
		for (CodeGallerySnippet snippet : gallery.getCategory(new String[] { category }).getSnippets()) {
			if (snippet.getName().equals(name)) {
				return new LeafEntry(name, snippet.getDescription(), snippet.getCode(), false, snippet.getAuthor(),
						snippet.getRating(), snippet.getLastModifiedDate(), snippet.getCreationDate());
			}
		}
		return null;
	}

	static void confirm(String titleKey, String messageKey) {
		Shell shell = shell(msg(titleKey));
		waitShows(shell, msg(messageKey));
		press(shell, "OK");
		waitClosed(shell);
	}

	@Test
	public void configureAddsGalleryThatComesBackAfterRestart() {
		final CodeGalleryViewPart view = openView();
		ui(new Runnable() {
			public void run() {
				ZCodeGallery gallery = CodeGalleryManager.getInstance().getGallery(NAME);
				if (gallery != null) {
					CodeGalleryManager.getInstance().removeGallery(gallery);
				}
			}
		});
		start(view, NewCodeGalleryAction.class);
		final Shell preferences = shellOf(PreferenceDialog.class);
		waitFor("licence warning", new Callable<Boolean>() {
			public Boolean call() {
				CodeGalleryPreferencesPage page = (CodeGalleryPreferencesPage) ((PreferenceDialog) preferences
						.getData()).getSelectedPage();
				return msg("PreferencePage.license_error").equals(page.getMessage())
						&& page.getMessageType() == IMessageProvider.WARNING;
			}
		});
		press(preferences, msg("CodeGalleryPreferencesBlock_Add_Button_Text"));
		enterUrlAndLogin(shell(msg("NewCodeGalleryDialog_New_Title")));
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
		press(preferences, "Apply and Close");
		waitClosed(preferences);
		waitForItem(view, NAME);
		String saved = CodeGalleryPlugin.getDefault().getPreferenceStore()
				.getString(CodeGalleryManager.COMPILED_URL_PREFERENCE);
		assertTrue(saved, saved.contains(NAME + CodeGalleryManager.URL_SEPARATOR + url));
		assertEquals(url, ui(new Callable<String>() {
			public String call() {
				return new CodeGalleryManager().getGallery(NAME).getUrlString();
			}
		}));
	}

	@Test
	public void newGalleryDialogRefusesEmptyMalformedAndUnreachableUrls() {
		async(new Runnable() {
			public void run() {
				new NewCodeGalleryDialog(Display.getDefault().getActiveShell(), false).open();
			}
		});
		Shell shell = shell(msg("NewCodeGalleryDialog_New_Title"));
		typeInto(shell, "x");
		typeInto(shell, "");
		waitShows(shell, msg("NewCodeGalleryDialog_Url_Field_Error_Text"));
		typeInto(shell, "no url");
		press(shell, "OK");
		waitShows(shell, msg("NewCodeGalleryDialog_Invalid_Url_Error"));
		typeInto(shell, "http://localhost:1/codegallery");
		press(shell, "OK");
		waitShows(shell, msg("NewCodeGalleryDialog_GeneralError"));
		press(shell, "Cancel");
		waitClosed(shell);
	}

	@Test
	public void editAndRemoveGalleryOnPreferencePage() {
		final CodeGalleryViewPart view = openView();
		ZCodeGallery original = gallery(view, false);
		start(view, NewCodeGalleryAction.class);
		final Shell preferences = shellOf(PreferenceDialog.class);
		final Table table = waitFor("the list", new Callable<Table>() {
			public Table call() {
				return controls(preferences, Table.class).get(0);
			}
		});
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
		enterUrlAndLogin(shell(msg("NewCodeGalleryDialog_Edit_Title")));
		final ZCodeGallery edited = ui(new Callable<ZCodeGallery>() {
			public ZCodeGallery call() {
				return CodeGalleryManager.getInstance().getGallery(NAME);
			}
		});
		waitFor("selecting the edited gallery", selectGallery);
		press(preferences, msg("CodeGalleryPreferencesBlock_Remove_Button_Text"));
		waitFor("the gallery removed", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !selectGallery.call() && CodeGalleryManager.getInstance().getGallery(NAME) == null;
			}
		});
		press(preferences, "Cancel");
		waitClosed(preferences);
		assertNotSame(original, edited);
		assertEquals(url, edited.getUrlString());
	}

	@Test
	public void expandingGalleryLogsInAndLoadsTreeThenReadsCache() throws Exception {
		loginFile().delete();
		final CodeGalleryViewPart view = openView();
		final ZCodeGallery gallery = gallery(view, true);
		async(new Runnable() {
			public void run() {
				view.getViewer().setExpandedState(gallery, true);
			}
		});
		Shell login = shell(msg("LoginDialog_title"));
		typeInto(login, "demo", "wrong");
		press(login, "OK");
		waitClosed(login);
		login = shell(msg("LoginDialog_title"));
		waitShows(login, msg("CodeGalleryViewPart_Invalid_Login"));
		typeInto(login, "demo", "demo");
		press(login, "OK");
		waitForItem(view, NAME, "Strings", "Validation", "Validate e-mail");
		waitForItem(view, NAME, "Arrays", "Pluck column");
		assertTrue(loginFile().exists());
		assertTrue(gallery.getGalleryDir().append("skeleton.cache").toFile().exists());

		ZCodeGallery again = new ZCodeGallery(new URL(url), new Service());
		assertEquals(3, again.getEntries().length);
		assertTrue(LoginActivator.login(again, null));
		assertTrue(again.getSkeleton().contains("Pluck column"));
	}

	@Test
	public void selectingRemoteSnippetLoadsCategoryAndShowsDetails() {
		final CodeGalleryViewPart view = openView();
		ZCodeGallery gallery = loaded(view);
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
		assertTrue(gallery.getGalleryDir().append("Strings/Strings.xml").toFile().exists());
	}

	@Test
	public void categoryLoadRefusedForLoginLocksGallery() throws Exception {
		loginFile().delete();
		final ZCodeGallery gallery = new ZCodeGallery(new URL(url), new Service());
		gallery.clearCache();
		CompositeEntry category = new CompositeEntry("Arrays", new CompositeEntry("ROOT", gallery), gallery);
		category.addEntry(new LeafEntry("Pluck column", "7/7/08", category));
		category.loadCategory();
		Shell login = shell(msg("LoginDialog_title"));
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
		waitFor("the category loaded", new Callable<Boolean>() {
			public Boolean call() {
				return ((LeafEntry) item(view, NAME, "Arrays", "Pluck column").getData()).isLoaded();
			}
		});
		start(view, RateEntryAction.class);
		Shell rate = shell(msg("SuggestAndVoteEntryDialog_Vote_Title"));
		ui(new Runnable() {
			public void run() {
				controls(rate, Combo.class).get(0).select(3);
			}
		});
		press(rate, "OK");
		confirm("CodeGalleryManager.6", "CodeGalleryManager.7");
		assertEquals("4.0", snippet(gallery, "Arrays", "Pluck column").getRating());
	}

	@Test
	public void suggestSendsUserEntryToChosenCategory() throws Exception {
		UserGalleryTest.addEntry(UserGalleryTest.entry("Shared"));
		final CodeGalleryViewPart view = openView();
		ZCodeGallery gallery = loaded(view);
		UserGalleryTest.select(view, UserGalleryTest.USER, "Shared");
		start(view, SuggestEntryAction.class);
		final Shell suggest = shell(msg("SuggestEntryDialog_Title"));
		waitFor("the galleries and categories", new Callable<Boolean>() {
			public Boolean call() {
				List<Combo> combos = controls(suggest, Combo.class);
				if (!String.join(",", combos.get(0).getItems()).equals(NAME)
						|| !String.join(",", combos.get(1).getItems()).equals("Strings,Arrays,Files")) {
					return false;
				}
				combos.get(1).select(1);
				return true;
			}
		});
		press(suggest, "OK");
		confirm("CodeGalleryManager.0", "CodeGalleryManager.3");
		assertEquals("echo 'Shared';", snippet(gallery, "Arrays", "Shared").getCode());
	}

	@Test
	public void syncReloadsTreeFromServer() throws Exception {
		final CodeGalleryViewPart view = openView();
		ZCodeGallery gallery = loaded(view);
		gallery.suggest(new String[] { "Files" }, new CodeGallerySnippet("Read lines", "Ann", "1/1/09", "1/1/09",
				"", "file('a.txt');", "Reads a file's lines."));
		assertNull(ui(new Callable<Object>() {
			public Object call() {
				return item(view, NAME, "Files", "Read lines");
			}
		}));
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
		Object token = registry.getTemporaryUserToken();
		String xml = "<plugin><extension point=\"com.weldevex.php.codegallery.codeGallery\">"
				+ "<CodeGallery url=\"" + url + "\"/></extension></plugin>";
		registry.addContribution(new ByteArrayInputStream(xml.getBytes()),
				ContributorFactoryOSGi.createContributor(CodeGalleryPlugin.getDefault().getBundle()), false, null,
				null, token);
		try {
			ZCodeGallery gallery = ui(new Callable<ZCodeGallery>() {
				public ZCodeGallery call() {
					return new CodeGalleryManager().getGallery(NAME);
				}
			});
			assertTrue(gallery.isDirty());
			assertEquals(url, gallery.getUrlString());
		} finally {
			for (IExtension extension : registry.getExtensionPoint("com.weldevex.php.codegallery.codeGallery")
					.getExtensions()) {
				registry.removeExtension(extension, token);
			}
		}
	}

	@Test
	public void communicatorReadsGalleryFiles() throws Exception {
		String base = "http://localhost:" + server.getPort();
		assertTrue(CodeGalleryCommunicator.fetchToc(base).contains("<category name=\"Strings\">"));
		assertTrue(CodeGalleryCommunicator.fetchFile(base, "Arrays").contains("Array to CSV line"));
		assertTrue(CodeGalleryCommunicator.fetchCodeGalleryIndex(base).contains("name=\"" + NAME + "\""));
		assertFalse(CodeGalleryCommunicator.fetchFile(base, "Strings").contains("Array to CSV line"));
	}
}
