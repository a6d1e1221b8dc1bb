/*
 * Backs an editable list of code galleries for a preference page, keeping the list on screen and
 * the shared CodeGalleryManager in step. The constructor builds the list field and wires a nested
 * adapter that turns button presses, double clicks and selection changes into calls on the block.
 * createControl must run before any add or edit, since the dialog takes its shell from the stored
 * control. Adds, edits and removals update both the list and the manager at once, and
 * savePreferences later writes the whole list into a single preference string.
 */
package com.weldevex.php.codegallery.ui.preferences;

import com.weldevex.php.codegallery.CodeGalleryManager;
import com.weldevex.php.codegallery.CodeGalleryMessages;
import com.weldevex.php.codegallery.CodeGalleryPlugin;
import com.weldevex.php.codegallery.ZCodeGallery;
import com.weldevex.php.codegallery.ui.NewCodeGalleryDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.window.Window;
import org.eclipse.php.internal.ui.wizards.fields.DialogField;
import org.eclipse.php.internal.ui.wizards.fields.IDialogFieldListener;
import org.eclipse.php.internal.ui.wizards.fields.IListAdapter;
import org.eclipse.php.internal.ui.wizards.fields.ListDialogField;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class CodeGalleryPreferencesBlock {

	private VariablesAdapter variablesAdapter;
	/**
	 * Package-visible so the nested adapter can read its elements; holds ZCodeGallery objects.
	 */
	ListDialogField galleryList;
	private Control control;
	/**
	 * Set when a gallery is added or replaced through the dialog; removals do not set it.
	 */
	private boolean modified;
	/**
	 * Last selection seen by onSelectionChanged; an empty list until the first selection change.
	 */
	private List selectedElements = new ArrayList(0);
	/**
	 * Only gates double-click editing; the buttons are built whatever its value.
	 */
	boolean editable;

	public CodeGalleryPreferencesBlock(boolean editable, String message) {
		this.editable = editable;

		// The button order fixes the indices used throughout: 0 is add, 1 is edit and 2 is remove.
		String[] addLabels = { CodeGalleryMessages.getString("CodeGalleryPreferencesBlock_Add_Button_Text"), CodeGalleryMessages.getString("CodeGalleryPreferencesBlock_Edit_Button_Text"), CodeGalleryMessages.getString("CodeGalleryPreferencesBlock_Remove_Button_Text") }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		variablesAdapter = new VariablesAdapter(this);
		// The removal overrides drop galleries from the manager before taking them off the list,
		// so the two stay matched whether one entry or several are removed.
		galleryList = new ListDialogField(variablesAdapter, addLabels, new LabelProvider()) {
			public void removeElement(Object element) {
				CodeGalleryManager.getInstance().removeGallery((ZCodeGallery) element);
				super.removeElement(element);
			}

			public void removeElements(List elements) {
				for (Iterator iter = elements.iterator(); iter.hasNext();) {
					ZCodeGallery element = (ZCodeGallery) iter.next();
					CodeGalleryManager.getInstance().removeGallery(element);
				}
				super.removeElements(elements);
			}

			public void replaceElement(Object oldElement, Object newElement) throws IllegalArgumentException {
				super.replaceElement(oldElement, newElement);

			}
		};

		galleryList.setLabelText(CodeGalleryMessages.getString("CodeGalleryPreferencesBlock_Defined_Label")); //$NON-NLS-1$
		galleryList.setRemoveButtonIndex(2);
		galleryList.setDialogFieldListener(variablesAdapter);
		// Edit starts disabled until onSelectionChanged sees exactly one clean gallery selected.
		galleryList.enableButton(1, false);

		// Delegates to the default comparison, which orders entries by their label text.
		galleryList.setViewerSorter(new ViewerSorter() {
			public int compare(Viewer viewer, Object e1, Object e2) {
				return super.compare(viewer, e1, e2);
			}
		});

	}

	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		galleryList.getTableViewer().addSelectionChangedListener(listener);
	}

	public void addDoubleClickListener(IDoubleClickListener listener) {
		galleryList.getTableViewer().addDoubleClickListener(listener);
	}

	/**
	 * For example, one clean gallery selected gives true; two selected, or one dirty one, gives
	 * false.
	 */
	private boolean isSingleSelection(List selected, boolean hasUnresolvedEntries) {
		return (selected.size() == 1 && !hasUnresolvedEntries);
	}

	/**
	 * True as soon as any selected gallery reports isDirty; an empty selection gives false.
	 */
	private boolean hasUnresolvedGallery(List selected) {
		for (int i = selected.size() - 1; i >= 0; i--) {
			ZCodeGallery curr = (ZCodeGallery) selected.get(i);
			if (curr.isDirty()) {
				return true;
			}
		}
		return false;
	}

	public Control createControl(Composite parent) {
		Composite composite= new Composite(parent, SWT.NONE);
		composite.setFont(parent.getFont());
		layoutFields(composite, new DialogField[] { galleryList }, true, 0, 0);
		// Lets the block widen with the parent when the parent sits in a grid layout.
		Object data= parent.getLayoutData();
		if (data instanceof GridData) {
			((GridData) data).grabExcessHorizontalSpace= true;
		}
		// Kept so that editGallery can open its dialog on the same shell.
		control= composite;
		return composite;
	}

	private void onSelectionChanged(DialogField field) {
		List selected = galleryList.getSelectedElements();
		boolean hasUnresolvedEntries = hasUnresolvedGallery(selected);
		// Edit needs exactly one clean entry and Remove needs no dirty entries, so an empty
		// selection leaves Remove enabled.
		galleryList.enableButton(1, isSingleSelection(selected, hasUnresolvedEntries));
		galleryList.enableButton(2, !hasUnresolvedEntries);
		selectedElements = selected;
	}

	private void editGallery(ZCodeGallery galleryToEdit) {
		// The second argument tells the dialog whether it is editing an existing gallery; null
		// means a new one.
		NewCodeGalleryDialog dialog = new NewCodeGalleryDialog(control.getShell(), galleryToEdit != null);

		if (dialog.open() != Window.OK) {
			return;
		}

		ZCodeGallery newGallery = dialog.getGallery();
		if (galleryToEdit == null) { // add new
			// A gallery equal to one already listed is dropped without notice, and nothing is
			// selected.
			if (galleryList.getIndexOfElement(newGallery) != -1) {
				return;
			}
			galleryList.addElement(newGallery);
			CodeGalleryManager.getInstance().addGallery(newGallery);
			galleryToEdit = newGallery;
			modified = true;
		} else {
			// An unchanged gallery skips the replace but is still reselected below.
			if (!galleryToEdit.equals(newGallery)) {
				// the gallery was changed: replace it
				modified = true;
				// Removed and re-added rather than replaced in place, so the manager sees the same
				// remove and add calls as for a plain removal and addition.
				galleryList.removeElement(galleryToEdit);
				CodeGalleryManager.getInstance().removeGallery(galleryToEdit);
				galleryList.addElement(newGallery);
				CodeGalleryManager.getInstance().addGallery(newGallery);
				galleryList.refresh();
				galleryToEdit = newGallery;
			}
		}
		galleryList.selectElements(new StructuredSelection(galleryToEdit));
	}

	public List getSelectedElements() {
		return selectedElements;
	}

	public boolean getModified() {
		return modified;
	}

	/**
	 * Appends every gallery the manager holds; the list is not cleared first.
	 */
	private void loadGalleries() {
		ZCodeGallery[] galleries = CodeGalleryManager.getInstance().getGalleries();
		for (int i = 0; i < galleries.length; i++) {
			galleryList.addElement(galleries[i]);
		}
	}

	public void reload() {
		loadGalleries();
	}

	private void layoutFields(Composite composite, DialogField[] fields, boolean labelOnTop, int marginWidth, int marginHeight) {
		// For example, a field reporting 3 controls gives 3 columns; with labelOnTop the grid is
		// set to 2 columns and the label spans both.
		int nCols= 0;
		for (int i = 0; i < fields.length; i++) {
			nCols= Math.max(fields[i].getNumberOfControls(), nCols);
		}

		Control[][] editors = new Control[fields.length][];
		for (int i = 0; i < fields.length; i++) {
			editors[i] = fields[i].doFillIntoGrid(composite, nCols);
		}

		if (labelOnTop) {
			// the first control of each field spans the remaining columns
			nCols--;
			for (int i = 0; i < editors.length; i++) {
				setHorizontalSpan(editors[i][0], nCols);
			}
		}

		GridLayout layout;
		if (composite.getLayout() instanceof GridLayout) {
			layout= (GridLayout)composite.getLayout();
		} else {
			layout= new GridLayout();
		}
		// A value of -1 keeps the layout's existing margin; this block passes 0 for both.
		if (marginWidth != -1) {
			layout.marginWidth= marginWidth;
		}
		if (marginHeight != -1) {
			layout.marginHeight= marginHeight;
		}
		layout.numColumns= nCols;
		composite.setLayout(layout);
	}

	private static class VariablesAdapter implements IStructuredContentProvider, IDialogFieldListener, IListAdapter {

		final CodeGalleryPreferencesBlock block;

		VariablesAdapter(CodeGalleryPreferencesBlock block) {
			this.block = block;
		}

		/**
		 * Index 2 is not handled here; the constructor registers it as the remove button index.
		 */
		public void customButtonPressed(ListDialogField field, int index) {
			switch (index) {
				case 0: /* new */
					block.editGallery(null);

					break;
				case 1: /* edit */
					List selected= field.getSelectedElements();
					// Relies on Edit being enabled only for a single clean selection, so the list
					// holds exactly one entry.
					block.editGallery((ZCodeGallery) selected.get(0));
					break;
			}
		}

		public void selectionChanged(ListDialogField field) {
			block.onSelectionChanged(field);
		}

		/**
		 * Applies the same single-clean-selection rule as the Edit button, and only when the block
		 * was built as editable.
		 */
		public void doubleClicked(ListDialogField field) {
			if (block.editable) {
				List selected = field.getSelectedElements();
				if (block.isSingleSelection(selected, block.hasUnresolvedGallery(selected))) {
					block.editGallery((ZCodeGallery) selected.get(0));
				}
			}
		}

		public void dialogFieldChanged(DialogField field) {
		// do nothing
		}

		/**
		 * Hands the viewer the field's current elements as an array.
		 */
		public Object[] getElements(Object inputElement) {
			return block.galleryList.getElements().toArray();
		}

		public void dispose() {
		// do nothing
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// do nothing
		}

	}

	public static int counter = 0;

	/**
	 * Appends name, separator, URL and separator for each gallery in list order, so galleries A at
	 * u1 and B at u2 with separator S give ASu1SBSu2S. An empty list stores an empty string, and
	 * the method returns true in every case.
	 */
	public boolean savePreferences() {
		String separator= CodeGalleryManager.URL_SEPARATOR;
		StringBuffer buff = new StringBuffer();

		Iterator it = galleryList.getElements().iterator();
		while (it.hasNext()) {
			ZCodeGallery gallery = (ZCodeGallery) it.next();
			buff.append(gallery.getName());
			buff.append(separator);
			buff.append(gallery.getUrlString());
			buff.append(separator);
		}

		CodeGalleryPlugin.getDefault().getPreferenceStore().setValue(CodeGalleryManager.COMPILED_URL_PREFERENCE, buff.toString());
		return true;
	}

	public void setMessage(String text) {}

	public void setModified(boolean val) {
		this.modified = val;
	}

	/**
	 * Creates new GridData only for spans other than 1, since a control without grid data already
	 * spans one column.
	 */
	public void setHorizontalSpan(Control control, int i) {
		Object layoutData= control.getLayoutData();
		if (layoutData instanceof GridData) {
			((GridData)layoutData).horizontalSpan= i;
		} else if (i != 1) {
			GridData gd= new GridData();
			gd.horizontalSpan= i;
			control.setLayoutData(gd);
		}
	}

}
