/*
 * Helpers that drive SWT from the test thread. ui runs code on the display thread, waits, and
 * rethrows its failure on the test thread. async queues code without waiting, for anything that
 * opens a modal dialog. waitFor polls a condition on the UI thread until it gives a value. Shells
 * are found by title or dialog class, controls by walking composites, and buttons pressed by
 * firing Selection events. A test opens a dialog with async, start or press and then finds it with
 * shell; a blocking call would not return until the dialog closed.
 */
package com.weldevex.php.codegallery.ui;

import static org.junit.Assert.fail;

import com.weldevex.php.codegallery.CodeGalleryMessages;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;

/**
 * Drives the workbench from the test thread: runs code in the UI thread and
 * waits for what the UI shows.
 */
abstract class UiTest {

	/**
	 * Resolves a message key to the text the product's UI shows, so tests match titles and labels
	 * as displayed.
	 */
	static String msg(String key) {
		return CodeGalleryMessages.getString(key);
	}

	/**
	 * syncExec returns nothing, so a two-slot array carries the result and any throwable out of
	 * the runnable.
	 */
	static <T> T ui(final Callable<T> callable) {
		final Object[] result = new Object[2];
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				try {
					result[0] = callable.call();
				} catch (Throwable t) {
					result[1] = t;
				}
			}
		});
		// Errors such as AssertionError are rethrown as they are, so JUnit reports a failure
		// rather than an error.
		if (result[1] instanceof Error) {
			throw (Error) result[1];
		}
		if (result[1] != null) {
			throw new RuntimeException((Throwable) result[1]);
		}
		// The unchecked cast matches the type the callable declared.
		@SuppressWarnings("unchecked")
		T value = (T) result[0];
		return value;
	}

	/**
	 * The Runnable form wraps the callable form and returns null.
	 */
	static void ui(final Runnable runnable) {
		ui(new Callable<Object>() {
			public Object call() {
				runnable.run();
				return null;
			}
		});
	}

	/** Runs in the UI thread without waiting: for what opens a modal dialog. */
	static void async(Runnable runnable) {
		Display.getDefault().asyncExec(runnable);
	}

	/** Waits until the UI thread answers non-null and not false. */
	static <T> T waitFor(String what, Callable<T> condition) {
		// 30,000 ms deadline with 100 ms between polls, so at most about 300 polls.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			T value = ui(condition);
			// null and Boolean.FALSE mean not yet. Any other value, such as a Shell or TRUE, ends
			// the wait and is returned.
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// An interrupt stops the polling and ends in the timeout failure.
				break;
			}
		}
		// fail throws, so the return below is never reached.
		fail("timed out waiting for " + what);
		return null;
	}

	static Shell shell(final String title) {
		return waitFor("shell " + title, new Callable<Shell>() {
			public Shell call() {
				for (Shell shell : Display.getDefault().getShells()) {
					// A hidden shell with the same title does not count.
					if (shell.isVisible() && title.equals(shell.getText())) {
						return shell;
					}
				}
				return null;
			}
		});
	}

	static Shell shellOf(final Class<?> dialog) {
		return waitFor("dialog " + dialog.getSimpleName(), new Callable<Shell>() {
			public Shell call() {
				for (Shell shell : Display.getDefault().getShells()) {
					// A JFace dialog stores itself as its shell's data, so the dialog class
					// identifies the shell.
					if (shell.isVisible() && dialog.isInstance(shell.getData())) {
						return shell;
					}
				}
				return null;
			}
		});
	}

	static void waitClosed(final Shell shell) {
		// The shell is gone once disposed.
		waitFor("closing " + shell, new Callable<Boolean>() {
			public Boolean call() {
				return shell.isDisposed();
			}
		});
	}

	static <T extends Control> List<T> controls(Control control, Class<T> type) {
		// Depth-first with the parent before its children, in child order. Callers rely on this
		// order when they take get(0) or fill fields by index.
		List<T> result = new ArrayList<T>();
		if (type.isInstance(control)) {
			result.add(type.cast(control));
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				result.addAll(controls(child, type));
			}
		}
		return result;
	}

	static Button button(Shell shell, String label) {
		for (Button button : controls(shell, Button.class)) {
			// Mnemonic markers are stripped, so "&OK" matches "OK".
			if (button.getText().replace("&", "").equals(label)) {
				return button;
			}
		}
		// No matching button fails the test.
		fail("no button " + label);
		return null;
	}

	/** Presses the button with that label, in the UI thread, without waiting. */
	static void press(final Shell shell, final String label) {
		// Asynchronous because the press may open or close a modal dialog.
		async(new Runnable() {
			public void run() {
				button(shell, label).notifyListeners(SWT.Selection, new Event());
			}
		});
	}

	/** Whether a label of the shell shows the text: a dialog's status line or message. */
	static boolean shows(Shell shell, String text) {
		// Looks through CLabels first, then Labels, for a text equal to the one given.
		for (CLabel label : controls(shell, CLabel.class)) {
			if (text.equals(label.getText())) {
				return true;
			}
		}
		for (Label label : controls(shell, Label.class)) {
			if (text.equals(label.getText())) {
				return true;
			}
		}
		return false;
	}

	static void waitShows(final Shell shell, final String text) {
		waitFor("\"" + text + "\" in " + shell, new Callable<Boolean>() {
			public Boolean call() {
				return shows(shell, text);
			}
		});
	}

	/**
	 * Shows the view by its id, creating it if needed, and returns it.
	 */
	static CodeGalleryViewPart openView() {
		return ui(new Callable<CodeGalleryViewPart>() {
			public CodeGalleryViewPart call() throws Exception {
				return (CodeGalleryViewPart) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
						.showView("com.weldevex.php.codegallery.view");
			}
		});
	}

	/** The view's action of that class, as its toolbar or its context menu for the selection holds it. */
	static <T extends IAction> T action(final CodeGalleryViewPart view, final Class<T> type) {
		return ui(new Callable<T>() {
			public T call() {
				// A new menu is filled by menuAboutToShow, so its actions match the current
				// selection.
				MenuManager menu = new MenuManager();
				view.menuAboutToShow(menu);
				List<IContributionItem> items = new ArrayList<IContributionItem>();
				// Toolbar items come before menu items, and the first action of the class wins;
				// null when neither holds one.
				for (IContributionItem item : view.getViewSite().getActionBars().getToolBarManager().getItems()) {
					items.add(item);
				}
				for (IContributionItem item : menu.getItems()) {
					items.add(item);
				}
				for (IContributionItem item : items) {
					if (item instanceof ActionContributionItem
							&& type.isInstance(((ActionContributionItem) item).getAction())) {
						return type.cast(((ActionContributionItem) item).getAction());
					}
				}
				return null;
			}
		});
	}

	/** Runs the view's action of that class in the UI thread without waiting: it may open a modal dialog. */
	static void start(final CodeGalleryViewPart view, final Class<? extends IAction> type) {
		// Asynchronous because the action may open a modal dialog.
		async(new Runnable() {
			public void run() {
				action(view, type).run();
			}
		});
	}

	/** The tree item reached by the labels, expanding on the way; null while it isn't there. */
	static TreeItem item(CodeGalleryViewPart view, String... labels) {
		// At each level the last item with the label wins. The found item is expanded so the tree
		// creates its children before the next label is looked up.
		TreeItem[] items = view.getViewer().getTree().getItems();
		TreeItem found = null;
		for (String label : labels) {
			found = null;
			for (TreeItem item : items) {
				if (label.equals(item.getText())) {
					found = item;
				}
			}
			// A missing label at any level gives null.
			if (found == null) {
				return null;
			}
			view.getViewer().setExpandedState(found.getData(), true);
			items = found.getItems();
		}
		return found;
	}

	static TreeItem waitForItem(final CodeGalleryViewPart view, final String... labels) {
		// Waits until every label of the path is in the tree; the description joins them with
		// slashes.
		return waitFor(String.join("/", labels), new Callable<TreeItem>() {
			public TreeItem call() {
				return item(view, labels);
			}
		});
	}
}
