/*
 * Shows the code galleries as a filterable tree next to a details pane with author, dates,
 * description and a read-only PHP preview of the selected entry. The galleries are loaded into the
 * tree lazily, the first time the page reports a part opened. From then on, change callbacks from
 * the content handler, the manager and each gallery refresh the tree on the UI thread. Each
 * selection change fills or clears the details, may ask a category to load its entries, and
 * re-evaluates every action's enabled state. The toolbar, the context menu and a preference
 * listener on the compiled gallery URL complete the wiring.
 */
package com.weldevex.php.codegallery.ui;

import com.weldevex.php.codegallery.CodeGalleryManager;
import com.weldevex.php.codegallery.CodeGalleryMessages;
import com.weldevex.php.codegallery.CodeGalleryPlugin;
import com.weldevex.php.codegallery.UserCodeGallery;
import com.weldevex.php.codegallery.ZCodeGallery;
import com.weldevex.php.codegallery.model.CodeGalleryContentHandler;
import com.weldevex.php.codegallery.model.ICompositeEntry;
import com.weldevex.php.codegallery.model.IEntry;
import com.weldevex.php.codegallery.model.IEntryListener;
import com.weldevex.php.codegallery.model.ILeafEntry;
import com.weldevex.php.codegallery.model.LeafEntry;
import com.weldevex.php.codegallery.ui.actions.CollapseTreeAction;
import com.weldevex.php.codegallery.ui.actions.DeleteAction;
import com.weldevex.php.codegallery.ui.actions.EditEntryAction;
import com.weldevex.php.codegallery.ui.actions.InsertAction;
import com.weldevex.php.codegallery.ui.actions.NewCodeGalleryAction;
import com.weldevex.php.codegallery.ui.actions.NewEntryAction;
import com.weldevex.php.codegallery.ui.actions.RateEntryAction;
import com.weldevex.php.codegallery.ui.actions.SuggestEntryAction;
import com.weldevex.php.codegallery.ui.actions.SyncAction;
import com.weldevex.php.codegallery.ui.actions.UpdateAction;
import com.weldevex.php.ui.core.proxies.ViewPartProxy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.php.internal.ui.editor.PHPSourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.FilteredTree;

public class CodeGalleryViewPart extends ViewPartProxy implements IMenuListener {

    public static int toggle = 0;

    /**
     * Raw SWT tree behind the filtered viewer, used for selection and focus; it is set to null in
     * dispose, which the deferred detail refresh checks.
     */
    private Tree tree;
    private Composite sectionComposite;
    /**
     * Holds the viewer that every refresh, setInput and getViewer call goes through; it must exist
     * before createActions runs, because the collapse action is built from its viewer.
     */
    FilteredTree filteredTree;
    private CLabel detailsLabel;
    /**
     * One image shared by every banner label; it is created on the first createBannerLabel call
     * and disposed with the composite passed on that call.
     */
    Image bannerImage;
    private ILabelProvider labelProvider;
    
    private Text authorText;
    private Text createdText;
    private Text updatedText;
    private Text descriptionText;
    private PHPSourceViewer previewViewer;
    
    private Action suggestAction;
    private Action rateAction;
    private Action newEntryAction;
    private Action editAction;
    private Action deleteAction;
    private Action insertAction;
    
    private SashForm sashForm;
    /**
     * Every action that takes part in enable and disable updates; updateActionStates casts each
     * element to UpdateAction, so anything added here must implement that type.
     */
    private List<Action> actions;
    Composite detailsPane;    
    
    /**
     * Becomes true only inside the UI runnable that sets the tree input, so the loading in
     * partOpened is skipped once the galleries are shown.
     */
    boolean galleriesLoaded = false;
    /**
     * Kept so dispose can remove it from the page; a non-null value also shows the gallery
     * listeners were wired.
     */
    private IPartListener partListener;

    public CodeGalleryViewPart() {
        super(CodeGalleryPlugin.getDefault().getPluginId(),
        		CodeGalleryPlugin.getDefault().getProductId());
    }

    /**
     * Builds the sash with the tree on the left and details on the right, then actions, context
     * menu, preference listener and help. The order matters: the context menu and actions need the
     * tree and viewer that createViewer sets.
     */
    public void createPartContents(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(1, false);
        composite.setLayout(layout);

        // Horizontal sash, so its two children sit side by side; their widths are set by the
        // weights given below.
        sashForm = new SashForm(composite, SWT.HORIZONTAL);

        // Loads the galleries into the viewer the first time the part is opened
        getSite().getPage().addPartListener(partListener = new IPartListener() {

            public void partActivated(IWorkbenchPart part) {
            }

            public void partBroughtToTop(IWorkbenchPart part) {
            }

            public void partClosed(IWorkbenchPart part) {
            }

            public void partDeactivated(IWorkbenchPart part) {
            }

            // The part argument is ignored, so any part-opened event on the page, the first one
            // after creation included, starts the gallery load while the flag is still false.
            public void partOpened(IWorkbenchPart part) {
                if (!galleriesLoaded) {
                    CodeGalleryContentHandler.Listener listener = 
                    	new CodeGalleryContentHandler.Listener() {
                        // Entry callbacks may arrive off the UI thread; syncExec runs the refresh
                        // on the display thread and blocks the caller until it is done.
                        public void onEntry(final IEntry entry) {
                            Display.getDefault().syncExec(new Runnable() {
                                public void run() {
                                	filteredTree.getViewer().refresh();
                                }
                            });
                        }
                    };
                    // One listener instance is handed to the content handler, to each gallery and
                    // to the manager, so a change from any of them triggers the same full tree
                    // refresh.
                    CodeGalleryContentHandler.getInstance().setListener(listener);
                    final ZCodeGallery[] galleries = CodeGalleryManager.getInstance().getGalleries();
                    for (int i = 0; i < galleries.length; i++) {
                        galleries[i].addListener(listener);
                    }
                    CodeGalleryManager.getInstance().setListener(listener);
                    // The input is set later on the UI thread, and the flag is only raised after
                    // the viewer holds the gallery array.
                    Display.getDefault().asyncExec(new Runnable() {
                        public void run() {
                            filteredTree.getViewer().setInput(galleries);
                            galleriesLoaded = true;
                        }
                    });
                }
            }
        });
        
        // createViewer returns the sash form itself, so this GridData makes the sash fill the
        // outer one-column composite.
        Control control = createViewer(sashForm);
        GridData gridData = new GridData(GridData.FILL_BOTH);
        control.setLayoutData(gridData);

        createDetailsPane(sashForm).setLayoutData(gridData);

        // Splits the sash width 30 to 70; in a 1000-pixel wide view the tree gets about 300 pixels
        // and the details pane about 700.
        sashForm.setWeights(new int[] { 30, 70 });
        composite.setLayoutData(gridData);

        createActions();

        // setRemoveAllWhenShown empties the menu before each display, so menuAboutToShow rebuilds
        // its items from the current selection every time.
        MenuManager mgr = new MenuManager("#PopupMenu"); //$NON-NLS-1$
        mgr.setRemoveAllWhenShown(true);
        mgr.addMenuListener(this);
        Menu menu = mgr.createContextMenu(tree);
        tree.setMenu(menu);
        // Registering with the viewer as selection provider lets other plug-ins contribute items
        // at the "additions" separator that menuAboutToShow adds.
        getSite().registerContextMenu(mgr, filteredTree.getViewer());

        CodeGalleryPlugin.getDefault().getPreferenceStore().
        	addPropertyChangeListener(preferenceListener);

        PlatformUI.getWorkbench().getHelpSystem().setHelp(
        		parent, "org.zend.php.help.code_galleries"); //$NON-NLS-1$

        tree.setFocus();
    }
    
    /**
     * Creates the actions in a fixed order, adds each to the update list, and places a subset on
     * the toolbar with separators between groups. Suggest, rate and edit appear only in the
     * context menu.
     */
    private void createActions() {
        actions = new ArrayList<Action>();

        suggestAction = new SuggestEntryAction(this);
        actions.add(suggestAction);

        rateAction = new RateEntryAction(this);
        actions.add(rateAction);

        newEntryAction = new NewEntryAction(this);
        actions.add(newEntryAction);

        editAction = new EditEntryAction(this);
        actions.add(editAction);

        deleteAction = new DeleteAction(this);
        actions.add(deleteAction);

        insertAction = new InsertAction(this);
        actions.add(insertAction);

        NewCodeGalleryAction newGalleryAction = new NewCodeGalleryAction(this);
        actions.add(newGalleryAction);
        getViewSite().getActionBars().getToolBarManager().add(newGalleryAction);
        getViewSite().getActionBars().getToolBarManager().add(new Separator());

        SyncAction syncAction = new SyncAction(this);
        actions.add(syncAction);
        getViewSite().getActionBars().getToolBarManager().add(syncAction);
        getViewSite().getActionBars().getToolBarManager().add(new Separator());

        getViewSite().getActionBars().getToolBarManager().add(insertAction);
        getViewSite().getActionBars().getToolBarManager().add(new Separator());

        getViewSite().getActionBars().getToolBarManager().add(newEntryAction);
        getViewSite().getActionBars().getToolBarManager().add(new Separator());

        getViewSite().getActionBars().getToolBarManager().add(deleteAction);
        getViewSite().getActionBars().getToolBarManager().add(new Separator());

        // The collapse action is wrapped directly and is not in the actions list, so
        // updateActionStates never touches it.
        ActionContributionItem item = new ActionContributionItem(
                new CollapseTreeAction(filteredTree.getViewer()));
        getViewSite().getActionBars().getToolBarManager().add(item);

        // Sets the initial enabled states; the tree has no selection yet.
        updateActionStates();
    }

    /**
     * Sets both the filteredTree and tree fields as a side effect; callers rely on the tree field
     * being set after this returns.
     */
    private Control createViewer(Composite parent) {
        filteredTree = createFilteredTree(parent);
        tree = filteredTree.getViewer().getTree();
        return parent;
    }

    private FilteredTree createFilteredTree(Composite parent) {

        // The filter, content provider, label provider and sorter all attach to the same viewer;
        // the content provider is given this view.
        filteredTree = new FilteredTree(parent, SWT.BORDER, new CGPatternFilter());
        filteredTree.getViewer().setContentProvider(new CodeGalleryContentProvider(this));
        labelProvider = new CodeGalleryLabelProvider();
        filteredTree.getViewer().setLabelProvider(labelProvider);
        filteredTree.getViewer().setSorter(new ViewerSorter() {

            // ViewerSorter orders by category before label, so composite entries (0) come first,
            // then LeafEntry nodes (1), then anything else (2); names are compared only within a
            // category.
            public int category(Object element) {
                if (element instanceof ICompositeEntry) {
                    return 0;
                }
                if (element instanceof LeafEntry) {
                    return 1;
                }
                return 2;
            }
        });

        filteredTree.getViewer().addSelectionChangedListener(new ISelectionChangedListener() {

            // Every selection change, including a cleared selection, goes through
            // onSelectionChanged.
            public void selectionChanged(SelectionChangedEvent event) {
                onSelectionChanged();
            }
        });
        return filteredTree;
    }

    /**
     * Stacks three sections vertically in a one-column grid with no spacing: the details fields,
     * then the description, then the preview, which takes the remaining height.
     */
    private Control createDetailsPane(Composite parent) {

        detailsPane = new Composite(parent, SWT.NONE);
        detailsPane.setFont(parent.getFont());
        GridLayout layout = new GridLayout(1, false);
        layout.horizontalSpacing = 0;
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.verticalSpacing = 0;

        detailsPane.setLayout(layout);
        
        createDetailsSection(detailsPane);
        createDescriptionSection(detailsPane);
        createPreviewSection(detailsPane);

        return detailsPane;
    }
    
    protected void createDetailsSection(Composite detailsPane) {

        Composite detailsSection = new Composite(detailsPane, SWT.NONE);
        GridLayout layout = new GridLayout(1, false);
        layout.horizontalSpacing = 0;
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.verticalSpacing = 0;
        detailsSection.setLayout(layout);
        detailsSection.setLayoutData(new GridData(GridData.FILL_HORIZONTAL
                | GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_BEGINNING));

        // sectionComposite is reassigned by each section builder; after all three have run it
        // refers to the preview banner row.
        sectionComposite = new Composite(detailsSection, SWT.NONE);
        sectionComposite.setFont(detailsPane.getFont());
        GridLayout sectionLayout = new GridLayout(2, false);
        sectionLayout.horizontalSpacing = 0;
        sectionLayout.marginWidth = 0;
        sectionLayout.marginHeight = 0;
        sectionLayout.verticalSpacing = 0;
        sectionComposite.setLayout(sectionLayout);
        
        // Only this banner is kept in a field, because showEntryDetails rewrites its text with the
        // entry name.
        detailsLabel = createBannerLabel(sectionComposite, 
        		CodeGalleryMessages.getString(
        		"CodeGalleryViewPart_Details_Label")); //$NON-NLS-1$
        sectionComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL
                | GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_BEGINNING));

        // Two-column grid, so each Label and Text pair forms one row: author, created and last
        // update.
        Composite detailsFields = new Composite(detailsSection, SWT.NONE);
        GridLayout detailsLayout = new GridLayout(2, false);
        detailsLayout.horizontalSpacing = 0;
        detailsLayout.marginWidth = 0;
        detailsLayout.marginHeight = 5;
        detailsLayout.verticalSpacing = 5;
        detailsFields.setLayout(detailsLayout);

        detailsFields.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_FILL));

        Label label = new Label(detailsFields, SWT.LEFT);
        label.setText(CodeGalleryMessages.getString(
                "CodeGalleryViewPart_Author_Label")); //$NON-NLS-1$
        // Read-only and disabled, so the user cannot focus or change the value; only updateDetails
        // and showEntryDetails set it.
        authorText = new Text(detailsFields, SWT.LEFT | SWT.READ_ONLY | SWT.SINGLE);
        authorText.setEnabled(false);
        authorText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        label = new Label(detailsFields, SWT.LEFT);
        label.setText(CodeGalleryMessages.getString(
                "CodeGalleryViewPart_Created_Label")); //$NON-NLS-1$
        createdText = new Text(detailsFields, SWT.LEFT | SWT.READ_ONLY | SWT.SINGLE);
        createdText.setEnabled(false);
        createdText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        label = new Label(detailsFields, SWT.LEFT);
        label.setText(CodeGalleryMessages.getString(
                "CodeGalleryViewPart_Last_Update_Label")); //$NON-NLS-1$
        updatedText = new Text(detailsFields, SWT.LEFT | SWT.READ_ONLY | SWT.SINGLE);
        updatedText.setEnabled(false);
        updatedText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    }

    protected void createDescriptionSection(Composite detailsPane) {

        Composite detailsSection = new Composite(detailsPane, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.horizontalSpacing = 0;
        layout.marginWidth = 0;
        layout.marginHeight = 5;
        layout.verticalSpacing = 5;
        detailsSection.setLayout(layout);
        detailsSection.setLayoutData(new GridData(GridData.FILL_HORIZONTAL
                | GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_BEGINNING));

        sectionComposite = new Composite(detailsSection, SWT.NONE);
        sectionComposite.setFont(detailsPane.getFont());
        GridLayout sectionLayout = new GridLayout(2, false);
        sectionLayout.horizontalSpacing = 0;
        sectionLayout.marginWidth = 0;
        sectionLayout.marginHeight = 0;
        sectionLayout.verticalSpacing = 0;
        sectionComposite.setLayout(sectionLayout);
        
        createBannerLabel(sectionComposite, 
        		CodeGalleryMessages.getString(
        		"CodeGalleryViewPart_Description_Label")); //$NON-NLS-1$
        sectionComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // Both the fields composite and the text span two columns so the wrapped description uses
        // the full width of the row.
        Composite descriptionFields = new Composite(detailsSection, SWT.NONE);
        GridLayout descrLayout = new GridLayout(2, false);
        descrLayout.horizontalSpacing = 0;
        descrLayout.marginWidth = 0;
        descrLayout.marginHeight = 5;
        descrLayout.verticalSpacing = 5;
        descriptionFields.setLayout(descrLayout);
        GridData gdd = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
        gdd.horizontalSpan = 2;
        descriptionFields.setLayoutData(gdd);

        // MULTI and WRAP let long descriptions break across lines instead of scrolling sideways.
        descriptionText = new Text(descriptionFields, SWT.LEFT | SWT.READ_ONLY | 
        		SWT.MULTI | SWT.WRAP);
        descriptionText.setEditable(false);
        GridData textData = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
        textData.horizontalSpan = 2;
        descriptionText.setLayoutData(textData);

        // Lays out only this section without flushing cached child sizes.
        detailsSection.layout(false);
    }

    protected void createPreviewSection(Composite detailsPane) {

        Composite detailsSection = new Composite(detailsPane, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.horizontalSpacing = 0;
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.verticalSpacing = 0;
        detailsSection.setLayout(layout);
        detailsSection.setLayoutData(new GridData(GridData.FILL_BOTH
                | GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_BEGINNING));

        sectionComposite = new Composite(detailsSection, SWT.NONE);
        sectionComposite.setFont(detailsPane.getFont());
        GridLayout sectionLayout = new GridLayout(2, false);
        sectionLayout.horizontalSpacing = 0;
        sectionLayout.marginWidth = 0;
        sectionLayout.marginHeight = 5;
        sectionLayout.verticalSpacing = 0;
        sectionComposite.setLayout(sectionLayout);
        
        createBannerLabel(sectionComposite, 
        		CodeGalleryMessages.getString(
        				"CodeGalleryViewPart_Preview_Label")); //$NON-NLS-1$
        sectionComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // The preview viewer is set non-editable; showEntryDetails fills it with the entry's code
        // and it grabs the extra space both ways, taking most of the pane's height.
        previewViewer = new PHPSourceViewer(detailsSection, SWT.NONE);
        previewViewer.setEditable(false);
        GridData gdd = new GridData(GridData.FILL_BOTH
                | GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_BEGINNING);
        gdd.grabExcessHorizontalSpace = true;
        gdd.grabExcessVerticalSpace = true;
        previewViewer.setLayoutData(gdd);

        detailsSection.layout(false);
    }


    /**
     * Adds three controls to a two-column parent: the titled CLabel and an image label share one
     * row, and a separator spanning both columns forms the next. The CLabel is returned so a
     * caller can change its text later.
     */
    protected CLabel createBannerLabel(Composite parent, String title) {
        CLabel description = new CLabel(parent, SWT.LEFT);
        
        // Banner colours and font come from the JFace registry, so they follow the workbench
        // theme; the image label uses the same background.
        Color bg = JFaceColors.getBannerBackground(parent.getDisplay());
        Color fg = JFaceColors.getBannerForeground(parent.getDisplay());
        JFaceColors.setColors(description, fg, bg);
        description.setFont(JFaceResources.getBannerFont());
        description.setText(title);
        description.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING));
        
        // The image is loaded only once; later banners reuse the same instance instead of
        // allocating a new one.
        if (bannerImage == null) {
            bannerImage = new Image(parent.getDisplay(), CodeGalleryPlugin.getImageDescriptor(
                    "icons/dialog_section_title.gif").getImageData()); //$NON-NLS-1$

            // The dispose hook is tied to the first parent only; on disposal it frees the image
            // and resets the field, so a later call would load it again.
            parent.addDisposeListener(new DisposeListener() {
                public void widgetDisposed(DisposeEvent event) {
                    bannerImage.dispose();
                    bannerImage = null;
                }
            });
        }
        
        Label label = new Label(parent, SWT.LEFT);
        label.setBackground(bg);
        label.setImage(bannerImage);
        label.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));
        
        Label spacer = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
        GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        gd.horizontalSpan = 2;
        spacer.setLayoutData(gd);
        return description;
    }

    /**
     * Removing the page listener and clearing the singletons' listeners stops callbacks into this
     * instance; the fields are then set to null, which the detail refresh and setFocus check.
     */
    public void dispose() {
        // no more events for this view: a new view registers its own listener
        if (partListener != null) {
            getSite().getPage().removePartListener(partListener);
            CodeGalleryContentHandler.getInstance().setListener(null);
            CodeGalleryManager.getInstance().setListener(null);
        }
        actions = null;
        tree = null;
        sectionComposite = null;
        filteredTree = null;
        CodeGalleryPlugin.getDefault().getPreferenceStore().
        	removePropertyChangeListener(preferenceListener);
    }

    private List<Action> getActions() {
        return actions;
    }

    /**
     * Valid only between createPartContents and dispose, since filteredTree is null outside that
     * span.
     */
    public TreeViewer getViewer() {
        return filteredTree.getViewer();
    }

    /**
     * With several rows selected, only the first one counts; returns null when nothing is
     * selected.
     */
    public TreeItem getSelectedItem() {
        TreeItem[] sel = tree.getSelection();
        if (sel.length > 0) {
            return sel[0];
        }
        return null;
    }

    /**
     * Order matters: details are shown or cleared first, then a pending leaf's category is told to
     * load, and last the actions are re-evaluated for the new selection.
     */
    final void onSelectionChanged() {
        Object entry = getSelectedEntry();
        updateDetails(entry);
        refreshParentSelection(entry);

        // Refresh the enabled state of the actions
        updateActionStates();
    }

    /**
     * A leaf whose content is not loaded yet makes its parent category load; the listener set in
     * updateDetails then shows its details once loading completes.
     */
    private void refreshParentSelection(Object entry) {
        if (entry instanceof ILeafEntry &&
                ((IEntry)entry).isLoaded() == false) {
        	Object parentEntry = getParentEntry();
            assert (parentEntry instanceof ICompositeEntry);
            ((ICompositeEntry)parentEntry).loadCategory();
        }
    }
    
    /**
     * Returns the model object bound to the first selected tree item, or null with no selection.
     */
    public Object getSelectedEntry() {
        TreeItem item = getSelectedItem();
        if (item != null) {
            return item.getData();
        }
        return null;
    }
    
    /**
     * Returns the model object of the selected item's parent tree item, or null for a top-level
     * item or no selection.
     */
    private Object getParentEntry() {
        TreeItem item = getSelectedItem();
        if (item != null) {
        	TreeItem parent = item.getParentItem();
            return (parent != null) ? parent.getData() : null;
        }
        return null;
    }

    /**
     * A null entry returns early and leaves the previous details shown. A loaded leaf is shown at
     * once. An unloaded leaf gets a one-shot listener and the pane is cleared until it arrives,
     * and any other entry, such as a category, just clears the pane.
     */
    private void updateDetails(Object entry) {
        if (entry ==  null) {
            return;
        }
        
        if (entry instanceof ILeafEntry) {
        	final ILeafEntry leafEntry = (ILeafEntry)entry;
            if (leafEntry.isLoaded()) {
                showEntryDetails(leafEntry);
                return;
            }
            // Show the details once the entry has been loaded
            leafEntry.setEntryListener(new IEntryListener() {
				public void onEntryChanged(final ILeafEntry changedEntry) {
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							// unless another entry was selected meanwhile
							if (tree != null && changedEntry == getSelectedEntry()) {
								showEntryDetails(changedEntry);
							}
							changedEntry.setEntryListener(null);
						}
					});
				}
            });
            // and clear them while it loads
        }
        
        // Resets the banner to its plain title, dropping any entry name appended by
        // showEntryDetails.
        detailsLabel.setText(CodeGalleryMessages.getString(
                "CodeGalleryViewPart_Details_Label")); //$NON-NLS-1$
        authorText.setText(""); //$NON-NLS-1$
        createdText.setText(""); //$NON-NLS-1$
        updatedText.setText(""); //$NON-NLS-1$
        descriptionText.setText(""); //$NON-NLS-1$
        previewViewer.setText(""); //$NON-NLS-1$
        // Relayout after changing texts so the wrapped description and the preview get new sizes.
        detailsPane.layout();
    }
    
    private void showEntryDetails(ILeafEntry leafEntry) {
        // The banner reads as the localized prefix followed by the trimmed entry name, e.g. a name
        // of " Sort array " is appended as "Sort array".
        detailsLabel.setText(
        		CodeGalleryMessages.getString(
        				"CodeGalleryViewPart_Details_Hifen_Label") + //$NON-NLS-1$
        		trimOrEmpty(leafEntry.getName()));
        authorText.setText(trimOrEmpty(leafEntry.getAuthor()));
        createdText.setText(trimOrEmpty(leafEntry.getCreationDate()));
        updatedText.setText(trimOrEmpty(leafEntry.getLastModified()));
        descriptionText.setText(trimOrEmpty(leafEntry.getDescription()));
        previewViewer.setText(trimOrEmpty(leafEntry.getCode()));
        detailsPane.layout();
    }
    
    /**
     * Null becomes an empty string and other text is trimmed: "  echo 1; " gives "echo 1;".
     */
    private String trimOrEmpty(String text) {
        return (text != null) ? text.trim() : ""; //$NON-NLS-1$
    }

    /**
     * Calls update on each action in the list, so each can set its own enabled state from the
     * current selection; createActions must have run before this.
     */
    private void updateActionStates() {
        for (Iterator iterator = getActions().iterator(); iterator.hasNext();) {
            UpdateAction action = (UpdateAction)iterator.next();
            action.update();
        }
    }

    /**
     * Null check guards calls that come after dispose has cleared the field.
     */
    public void setFocus() {
        if (tree != null) {
            tree.setFocus();
        }
    }

    /**
     * The "additions" separator is added first, even with nothing selected, so registered
     * contributions always have their slot.
     */
    public void menuAboutToShow(IMenuManager manager) {
        manager.add(new Separator("additions")); //$NON-NLS-1$
        if (getSelectedItem() == null) {
            return;
        }
        
        // Dirty leaf entries get edit, delete, suggest and insert, while other leaves get only
        // rate and insert; this test uses the concrete LeafEntry class, not the ILeafEntry
        // interface.
        if (getSelectedEntry() instanceof LeafEntry) {
            if (((LeafEntry)getSelectedEntry()).isDirty()) {
                manager.add(editAction);
                manager.add(deleteAction);
                manager.add(suggestAction);
                manager.add(insertAction);
                return;
            }
            manager.add(rateAction);
            manager.add(insertAction);
            return;
        }
        
        // Only user galleries offer a new entry; other galleries and categories add nothing beyond
        // the separator.
        if (getSelectedEntry() instanceof UserCodeGallery) {
            manager.add(newEntryAction);
        }
    }
    
    /**
     * Registered in createPartContents and removed in dispose. A change to the compiled URL
     * preference reloads the gallery array from the manager and sets it as the new tree input; any
     * other preference key is ignored.
     */
    private IPropertyChangeListener preferenceListener = new IPropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent event) {
            if (event != null 
            		&& event.getProperty().equals(CodeGalleryManager.COMPILED_URL_PREFERENCE)) {
                getViewer().setInput(CodeGalleryManager.getInstance().getGalleries());
            }
        }
    };
}
