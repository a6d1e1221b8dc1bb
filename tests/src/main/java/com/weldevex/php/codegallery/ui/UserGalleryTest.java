/*
 * Tests the Code Gallery view on the user's own gallery: creating, showing, editing, deleting,
 * inserting, filtering and collapsing entries. addEntry puts entries straight into the manager and
 * refreshes the viewer. Checks read the tree and also a new UserCodeGallery, which gives back the
 * saved entries. Entries stay in the shared workbench from test to test, so each test works on its
 * own entry name. entry, addEntry and select are also used by RemoteGalleryTest.
 */
package com.weldevex.php.codegallery.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.weldevex.php.codegallery.CodeGalleryManager;
import com.weldevex.php.codegallery.CodeGalleryPlugin;
import com.weldevex.php.codegallery.UserCodeGallery;
import com.weldevex.php.codegallery.model.CodeGalleryContentHandler;
import com.weldevex.php.codegallery.model.LeafEntry;
import com.weldevex.php.codegallery.ui.actions.CollapseTreeAction;
import com.weldevex.php.codegallery.ui.actions.DeleteAction;
import com.weldevex.php.codegallery.ui.actions.EditEntryAction;
import com.weldevex.php.codegallery.ui.actions.InsertAction;
import com.weldevex.php.codegallery.ui.actions.NewCodeGalleryAction;
import com.weldevex.php.codegallery.ui.actions.NewEntryAction;
import com.weldevex.php.codegallery.ui.actions.SyncAction;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.php.internal.core.PHPCorePlugin;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.Test;

/** The jobs of the Code Gallery view on the user's own gallery. */
public class UserGalleryTest extends UiTest {

	/**
	 * The user gallery's label as the tree shows it.
	 */
	static final String USER = msg("UserCodeGallery_Name");

	/**
	 * Opens the view first so its viewer exists to refresh; without the refresh the tree would not
	 * show the new entry.
	 */
	static void addEntry(final LeafEntry entry) {
		final CodeGalleryViewPart view = openView();
		ui(new Runnable() {
			public void run() {
				CodeGalleryManager.getInstance().addUserEntry(entry);
				view.getViewer().refresh();
			}
		});
	}

	/**
	 * Every entry gets author Bob, both dates 1/2/03, a null rating and code that echoes its name,
	 * e.g. entry("Apple") has echo 'Apple';.
	 */
	static LeafEntry entry(String name) {
		return new LeafEntry(name, "An example", "echo '" + name + "';", true, "Bob", null, "1/2/03", "1/2/03");
	}

	/**
	 * Sets text on the UI thread, which makes the dialog's validation react.
	 */
	static void type(final Text text, final String value) {
		ui(new Runnable() {
			public void run() {
				text.setText(value);
			}
		});
	}

	/** Selects the tree item reached by the labels, once it is there. */
	static void select(final CodeGalleryViewPart view, final String... labels) {
		// Waits for the item, then selects its element through the viewer, revealing it.
		final TreeItem item = waitForItem(view, labels);
		ui(new Runnable() {
			public void run() {
				view.getViewer().setSelection(new StructuredSelection(item.getData()), true);
			}
		});
	}

	@Test
	public void startSetsPhpCoreIncludePathDefaults() {
		// Starting the plugin sets the PHP core's default for the include path's reserved variable
		// names.
		assertNotNull(CodeGalleryPlugin.getDefault());
		assertEquals("Framework", PHPCorePlugin.getDefault().getPluginPreferences()
				.getDefaultString("org.eclipse.php.core.includePathReservedVariableNames"));
	}

	@Test
	public void viewShowsUserGalleryDetailsPaneAndToolbar() {
		CodeGalleryViewPart view = openView();
		// The user gallery is shown once the view is open.
		waitForItem(view, USER);
		assertTrue(ui(new Callable<Boolean>() {
			public Boolean call() {
				Shell shell = view.detailsPane.getShell();
				// The details pane shows the description and preview labels and has exactly one
				// StyledText for the code.
				return shows(shell, msg("CodeGalleryViewPart_Description_Label"))
						&& shows(shell, msg("CodeGalleryViewPart_Preview_Label"))
						&& controls(view.detailsPane, StyledText.class).size() == 1;
			}
		}));
		// Each action must be in the toolbar or in the context menu.
		assertNotNull(action(view, NewCodeGalleryAction.class));
		assertNotNull(action(view, SyncAction.class));
		assertNotNull(action(view, InsertAction.class));
		assertNotNull(action(view, NewEntryAction.class));
		assertNotNull(action(view, DeleteAction.class));
		assertNotNull(action(view, CollapseTreeAction.class));
		// closed, the view hears no more of the galleries' entries; opened again, it shows them
		final List<IStatus> logged = new ArrayList<IStatus>();
		ILogListener log = new ILogListener() {
			public void logging(IStatus status, String plugin) {
				logged.add(status);
			}
		};
		Platform.addLogListener(log);
		try {
			ui(new Runnable() {
				public void run() {
					view.getSite().getPage().hideView(view);
					// Notifying after hideView would reach a closed view if it were still
					// listening; nothing may be logged.
					CodeGalleryContentHandler.getInstance().notifyListener(entry("Closed"));
				}
			});
		} finally {
			// Removed in finally, so the listener does not outlive the test.
			Platform.removeLogListener(log);
		}
		assertTrue(logged.toString(), logged.isEmpty());
		// Opened again, the view shows the user gallery.
		waitForItem(openView(), USER);
	}

	@Test
	public void newEntryIsValidatedShownSavedAndReadAgain() throws Exception {
		// Taken already exists, so typing that name gives the duplicate-name error.
		addEntry(entry("Taken"));
		final CodeGalleryViewPart view = openView();
		start(view, NewEntryAction.class);
		final Shell shell = shell(msg("CodeGalleryEntryDialog_New_Title"));
		final CodeGalleryEntryDialog dialog = (CodeGalleryEntryDialog) ui(new Callable<Object>() {
			public Object call() {
				return shell.getData();
			}
		});
		type(dialog.nameText, "Taken");
		// Each fix reveals the next error: empty name, then empty author, then empty code.
		waitShows(shell, msg("CodeGalleryEntryDialog_NameExistError"));
		type(dialog.nameText, "");
		waitShows(shell, msg("CodeGalleryEntryDialog_EmptyNameError"));
		type(dialog.nameText, "Greeting");
		waitShows(shell, msg("CodeGalleryEntryDialog_EmptyAuthorError"));
		type(dialog.authorText, "Ann");
		waitShows(shell, msg("CodeGalleryEntryDialog_EmptyCodeError"));
		// With no code, OK must leave the dialog open.
		press(shell, "OK");
		assertFalse(shell.isDisposed());
		ui(new Runnable() {
			public void run() {
				// The code goes into the dialog's code viewer, not a Text field.
				dialog.codeViewer.setText("echo 'hello';");
			}
		});
		press(shell, "OK");
		waitClosed(shell);
		waitForItem(view, USER, "Greeting");
		// A new UserCodeGallery reads the saved entries, so this checks what was written.
		assertEquals("echo 'hello';", ((LeafEntry) find(new UserCodeGallery(), "Greeting")).getCode());
	}

	@Test
	public void selectedEntryShowsItsDetails() {
		addEntry(entry("Details"));
		final CodeGalleryViewPart view = openView();
		select(view, USER, "Details");
		// Gathers every detail Text joined with |, plus the code from the StyledText.
		String[] shown = ui(new Callable<String[]>() {
			public String[] call() {
				StringBuilder texts = new StringBuilder();
				for (Text text : controls(view.detailsPane, Text.class)) {
					texts.append(text.getText()).append('|');
				}
				return new String[] { texts.toString(),
						controls(view.detailsPane, StyledText.class).get(0).getText() };
			}
		});
		// Author, the two dates and the description of entry("Details"), each followed by |.
		assertEquals("Bob|1/2/03|1/2/03|An example|", shown[0]);
		assertEquals("echo 'Details';", shown[1]);
	}

	@Test
	public void editReplacesEntryAndKeepsCreationDate() throws Exception {
		addEntry(entry("Edited"));
		final CodeGalleryViewPart view = openView();
		select(view, USER, "Edited");
		start(view, EditEntryAction.class);
		// The edit dialog carries the New title.
		final Shell shell = shell(msg("CodeGalleryEntryDialog_New_Title"));
		ui(new Runnable() {
			public void run() {
				((CodeGalleryEntryDialog) shell.getData()).codeViewer.setText("echo 'changed';");
			}
		});
		press(shell, "OK");
		waitClosed(shell);
		final TreeItem item = waitForItem(view, USER, "Edited");
		LeafEntry edited = (LeafEntry) ui(new Callable<Object>() {
			public Object call() {
				return item.getData();
			}
		});
		assertEquals("echo 'changed';", edited.getCode());
		// The edit keeps the creation date both in the tree's entry and in the saved gallery.
		assertEquals("1/2/03", edited.getCreationDate());
		assertEquals("1/2/03", ((LeafEntry) find(new UserCodeGallery(), "Edited")).getCreationDate());
	}

	static Object find(UserCodeGallery gallery, String name) {
		// Each entry of the user gallery is cast to LeafEntry; null when no entry has the name.
		for (Object entry : gallery.getEntries()) {
			if (((LeafEntry) entry).getName().equals(name)) {
				return entry;
			}
		}
		return null;
	}

	@Test
	public void deleteRemovesEntry() throws Exception {
		addEntry(entry("Deleted"));
		final CodeGalleryViewPart view = openView();
		select(view, USER, "Deleted");
		// The action runs synchronously on the UI thread, so the tree and saved gallery can be
		// checked right after.
		ui(new Runnable() {
			public void run() {
				action(view, DeleteAction.class).run();
			}
		});
		assertNull(ui(new Callable<TreeItem>() {
			public TreeItem call() {
				return item(view, USER, "Deleted");
			}
		}));
		assertNull(find(new UserCodeGallery(), "Deleted"));
	}

	@Test
	public void insertPutsCodeIntoActiveEditorAtCursor() throws Exception {
		addEntry(entry("Inserted"));
		final IDocument document = ui(new Callable<IDocument>() {
			public IDocument call() throws Exception {
				// Creates project insert with page.txt holding "<?php\n\n?>" and opens it in a
				// text editor.
				IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("insert");
				project.create(null);
				project.open(null);
				IFile file = project.getFile("page.txt");
				file.create(new ByteArrayInputStream("<?php\n\n?>".getBytes()), true, null);
				ITextEditor editor = (ITextEditor) IDE.openEditor(
						PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), file);
				// "<?php\n" is 6 characters, so offset 6 puts the cursor at the start of the empty
				// line.
				editor.selectAndReveal(6, 0);
				return editor.getDocumentProvider().getDocument(editor.getEditorInput());
			}
		});
		final CodeGalleryViewPart view = openView();
		select(view, USER, "Inserted");
		ui(new Runnable() {
			public void run() {
				action(view, InsertAction.class).run();
			}
		});
		// The code lands at the cursor, giving "<?php\necho 'Inserted';\n?>".
		assertEquals("<?php\necho 'Inserted';\n?>", document.get());
	}

	@Test
	public void filterKeepsMatchingEntries() {
		addEntry(entry("Apple"));
		addEntry(entry("Banana"));
		final CodeGalleryViewPart view = openView();
		waitForItem(view, USER, "Banana");
		ui(new Runnable() {
			public void run() {
				// Filtering on Apple hides Banana while Apple stays.
				view.filteredTree.getFilterControl().setText("Apple");
			}
		});
		waitFor("Banana filtered out", new Callable<Boolean>() {
			public Boolean call() {
				return item(view, USER, "Banana") == null && item(view, USER, "Apple") != null;
			}
		});
		ui(new Runnable() {
			public void run() {
				// Clearing the filter brings Banana back.
				view.filteredTree.getFilterControl().setText("");
			}
		});
		waitForItem(view, USER, "Banana");
	}

	@Test
	public void collapseAllCollapsesTree() {
		addEntry(entry("Collapsed"));
		final CodeGalleryViewPart view = openView();
		waitForItem(view, USER, "Collapsed");
		assertTrue(ui(new Callable<Boolean>() {
			public Boolean call() {
				// Runs the action and reads the expanded elements in the same UI call, so none may
				// remain.
				action(view, CollapseTreeAction.class).run();
				return view.getViewer().getExpandedElements().length == 0;
			}
		}));
	}
}
