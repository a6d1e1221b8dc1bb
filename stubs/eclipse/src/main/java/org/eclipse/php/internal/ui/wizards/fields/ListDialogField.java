/*
 * Stand-in for PDT's list field: a table of elements with a column of buttons. The remove
 * button removes the selected elements; the other buttons call back the list adapter.
 */
package org.eclipse.php.internal.ui.wizards.fields;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class ListDialogField extends DialogField {

	private final IListAdapter adapter;
	private final String[] buttonLabels;
	private final boolean[] buttonsEnabled;
	private final ILabelProvider labelProvider;
	private final List elements = new ArrayList();
	private Button[] buttons;
	private int removeButtonIndex = -1;
	private ViewerSorter sorter;
	private TableViewer table;

	public ListDialogField(IListAdapter adapter, String[] buttonLabels, ILabelProvider labelProvider) {
		this.adapter = adapter;
		this.buttonLabels = buttonLabels;
		this.labelProvider = labelProvider;
		// Null button labels throw a NullPointerException here, whereas PDT's field treats null as
		// a list without buttons.
		buttonsEnabled = new boolean[buttonLabels.length];
		Arrays.fill(buttonsEnabled, true);
	}

	public int getNumberOfControls() {
		return 3;
	}

	public Control[] doFillIntoGrid(Composite parent, int nColumns) {
		Label label = getLabelControl(parent);
		label.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
		Control list = getListControl(parent);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = nColumns - 2;
		gd.heightHint = 200;
		list.setLayoutData(gd);
		Composite buttonBox = new Composite(parent, SWT.NONE);
		buttonBox.setLayout(new GridLayout());
		buttonBox.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
		buttons = new Button[buttonLabels.length];
		for (int i = 0; i < buttonLabels.length; i++) {
			final int index = i;
			buttons[i] = new Button(buttonBox, SWT.PUSH);
			buttons[i].setText(buttonLabels[i]);
			buttons[i].setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			buttons[i].addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					buttonPressed(index);
				}
			});
		}
		updateButtonState();
		return new Control[] { label, list, buttonBox };
	}

	private Control getListControl(Composite parent) {
		table = new TableViewer(parent, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
		table.setContentProvider(ArrayContentProvider.getInstance());
		table.setLabelProvider(labelProvider);
		if (sorter != null) {
			table.setSorter(sorter);
		}
		table.setInput(elements);
		table.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				updateButtonState();
				adapter.selectionChanged(ListDialogField.this);
			}
		});
		table.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				adapter.doubleClicked(ListDialogField.this);
			}
		});
		return table.getControl();
	}

	void buttonPressed(int index) {
		if (index == removeButtonIndex) {
			removeElements(getSelectedElements());
		} else {
			adapter.customButtonPressed(this, index);
		}
	}

	private void updateButtonState() {
		if (buttons == null || !isOkToUse(table.getControl())) {
			return;
		}
		boolean hasSelection = !table.getSelection().isEmpty();
		for (int i = 0; i < buttons.length; i++) {
			buttons[i].setEnabled(buttonsEnabled[i] && (i != removeButtonIndex || hasSelection));
		}
	}

	public void enableButton(int index, boolean enable) {
		buttonsEnabled[index] = enable;
		updateButtonState();
	}

	public void setRemoveButtonIndex(int index) {
		removeButtonIndex = index;
	}

	public void setViewerSorter(ViewerSorter sorter) {
		this.sorter = sorter;
	}

	public TableViewer getTableViewer() {
		return table;
	}

	public List getElements() {
		return new ArrayList(elements);
	}

	public int getIndexOfElement(Object element) {
		return elements.indexOf(element);
	}

	public List getSelectedElements() {
		if (table == null) {
			return new ArrayList();
		}
		return new ArrayList(((IStructuredSelection) table.getSelection()).toList());
	}

	public boolean addElement(Object element) {
		if (elements.contains(element)) {
			return false;
		}
		elements.add(element);
		refresh();
		selectElements(new StructuredSelection(element));
		dialogFieldChanged();
		return true;
	}

	public void removeElement(Object element) {
		// An element that is not in the list is ignored here and listeners are still told, whereas
		// PDT's field throws IllegalArgumentException.
		elements.remove(element);
		refresh();
		dialogFieldChanged();
	}

	public void removeElements(List toRemove) {
		// Listeners are told even when the list to remove is empty, whereas PDT's field does
		// nothing then.
		elements.removeAll(toRemove);
		refresh();
		dialogFieldChanged();
	}

	public void replaceElement(Object oldElement, Object newElement) throws IllegalArgumentException {
		int index = elements.indexOf(oldElement);
		if (index == -1) {
			throw new IllegalArgumentException();
		}
		elements.set(index, newElement);
		refresh();
		dialogFieldChanged();
	}

	public void selectElements(ISelection selection) {
		if (table != null && isOkToUse(table.getControl())) {
			table.setSelection(selection, true);
		}
	}

	public void refresh() {
		if (table != null && isOkToUse(table.getControl())) {
			table.refresh();
			updateButtonState();
		}
	}
}
