/*
 * Builds a plugin tab that lists the ICDs the host application reports as applicable to the
 * current platform architecture or integrator design. For each ICD it records the component or
 * slot the ICD is assigned to and shows an SVG drawing of the clicked ICD under the table.
 * initialize reads the host version and server settings, fills the shared icdDescriptors list and
 * icdMap through refreshICDs, and then builds the table, toolbar and split pane. Most toolbar
 * buttons hand the selected ICD to another plugin action through static setters and invoke that
 * action later by its id. Design modification, window change and the tab's own refresh action
 * rerun refreshICDs, while selection changes only toggle which buttons are enabled, so initialize
 * must run before any of them.
 */
package quavilia.tab;

import base.comparators.AlphaNumComparator;
import base.icons.IconStore;
import base.svg.SVGPanel;
import base.tables.SortableFilterableConfigurableTable;
import base.tables.SortableTable;

import com.mentor.chs.api.IXConnectivityObject;
import com.mentor.chs.api.IXDiagramObject;
import com.mentor.chs.api.IXIntegratorDesign;
import com.mentor.chs.api.IXObject;
import com.mentor.chs.api.IXSlot;
import com.mentor.chs.api.ans.IXObjectDescriptorService;
import com.mentor.chs.api.capture.IXFunction;
import com.mentor.chs.api.define.IXComponent;
import com.mentor.chs.api.define.IXPlatformArchitectureDesign;
import com.mentor.chs.api.event.IXDesignModificationEvent;
import com.mentor.chs.api.event.IXSelectionChangeEvent;
import com.mentor.chs.api.event.IXWindowChangeEvent;
import com.mentor.chs.api.icd.IXICD;
import com.mentor.chs.plugin.IXApplicationContext;
import com.mentor.chs.plugin.action.IXAction;
import com.mentor.chs.plugin.action.define.IXPlatformArchitectureDesignAction;
import com.mentor.chs.plugin.designtab.IXIntegratorDesignTabPanel;
import com.mentor.chs.plugin.event.IXDesignModificationListener;
import com.mentor.chs.plugin.event.IXSelectionChangeListener;
import com.mentor.chs.plugin.event.IXWindowChangeListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import quavilia.action.AssignICDFromTableAction;
import quavilia.action.CompareICDs;
import quavilia.action.LoginAction;
import quavilia.action.UnassignICDAction;
import quavilia.icons.IconStore2;
import quavilia.model.ICD;
import quavilia.model.ICDTableModel;
import quavilia.rest.CapitalUrlProvider;
import quavilia.rest.CapitalUrlProviderFactory;
import quavilia.rest.VersionReader;

/**
 * This Tab displays the ICDs from Capital Device Modeler for the current Design if a Platform Architecture Design or
 * IntegratorDesign. The ICD table primary purpose is to allow for the assigning and unassigning of ICDs from the
 * components.
 */
public class ICDBrowserTab implements IXIntegratorDesignTabPanel, IXSelectionChangeListener,
        IXDesignModificationListener, IXWindowChangeListener, IXPlatformArchitectureDesignAction {


    /**
     * Major version of the host, shared by all instances and overwritten in initialize. The value
     * here stays in use if reading fails, and the open button compares it with 2512 to pick the
     * URL form.
     */
    private static int currentCapitalVersion = 2408;

    // Contains the ICDs to be displayed on the table
    private List<ICD> icdDescriptors;

    // Map of the ICDs (Model) to the SVG Document to represent the ICD.
    private Map<ICD, String> icdMap;

    /**
     * Null until initialize builds the table and again after destroy, which is why refreshICDs and
     * selectionChanged check it before use.
     */
    private SortableTable icdTable;
    /**
     * Name of the property on source functions whose value checkComponents compares with an ICD's
     * id, to find assignments made through functions.
     */
    public static final String FUNCTION_ICD_PROPERTY_NAME = "FROM_ICD";

    /**
     * Replaces only the reference. Listeners, colours and the narrow column are attached
     * afterwards by initialize, not here.
     */
    public void setICDTable(SortableTable table){
        icdTable = table;
    }

    /**
     * Buttons are created with the instance, so each tab object has its own set. The numbers are
     * the scaled icon width and height in pixels.
     */
    private final JButton assignBtn = createToolbarButton("link_icd", 25, 20);
    private final JButton unassignBtn = createToolbarButton("unassign_icd", 25, 20);
    private final JButton openICDBtn = createToolbarButton("open_web", 25, 20);
    private final JButton previewComponentBtn = createToolbarButton("view_device", 28, 20);
    private final JButton compareBtn = createToolbarButton("compare_icd", 20);

    private final JButton refreshBtn = createToolbarButton("refresh_flat", 20);
    /**
     * These two take their icons from IconStore2 instead of IconStore, and their names become
     * "_save_folder_constructive" and "_save_folder_destructive".
     */
    private final JButton createBtn = createToolbarButton2("", "save_folder_constructive", 20, 20);
    private final JButton destructive = createToolbarButton2("", "save_folder_destructive", 20, 20);
    private final JButton autoAssignBtn = createToolbarButton("auto_assign", 24, 20);
    private final JButton upRevICD = createToolbarButton("revise_icd", 20);
    private final JButton deleteAllPinMappingBtn = createToolbarButton("delete_all_pin_map", 25, 20);
    private final JButton editPinMappingBtn = createToolbarButton("edit_pin_map", 25, 20);
    private final JButton deleteUnusedPinMappingBtn = createToolbarButton("del_unused_pin_map", 25, 20);
    private final JButton viewPinMappingBtn = createToolbarButton("view_pin_map", 25, 20);
    private final JButton loginButton = createToolbarButton("configure",20,20);
    private final JButton importAsFunctionalButton = createToolbarButton("uprev",20,20);

    /**
     * Created in initialize and given the SVG text from icdMap for whichever row is clicked.
     */
    private SVGPanel svgPanel;
    /**
     * Replaced by checkServerInfo during initialize. Project properties take precedence over the
     * login settings for host and port.
     */
    private String restHost = "localhost";
    private String restPort = "49901";
    private String httpPrefix = "http";


    /**
     * The component name is the text, an underscore and the icon key, so the usual empty text
     * gives names such as "_link_icd".
     */
    private JButton createToolbarButton(String text, String icon, int w, int h) {
        JButton button = new JButton(text, IconStore.getInstance().findScaledIcon(icon, w, h));
        button.setName(text+"_"+icon);
        return button;
    }

    private JButton createToolbarButton2(String text, String icon, int w, int h) {
        JButton button = new JButton(text, IconStore2.getInstance().findScaledIcon(icon, w, h));
        button.setName(text+"_"+icon);
        return button;
    }

    private JButton createToolbarButton(String icon, int w, int h) {
        return createToolbarButton("",icon, w, h);
    }

    /**
     * Square variant: one size is used for both width and height.
     */
    private JButton createToolbarButton(String icon, int sizeBoth) {
        return createToolbarButton("",icon, sizeBoth, sizeBoth);
    }

    @Override
    public boolean isAvailable(IXApplicationContext ixApplicationContext) {
        // Only these two design kinds are handled. The same test guards selectionChanged and
        // designModified.
        return ixApplicationContext.getCurrentDesign() instanceof IXPlatformArchitectureDesign
                || ixApplicationContext.getCurrentDesign() instanceof IXIntegratorDesign;
    }

    @Override
    public String getDescription() {
        return getName();
    }

    @Override
    public String getName() {
        return "ICD Management";
    }

    @Override
    public String getVersion() {
        return "1.41";
    }

    @Override
    public void selectionChanged(IXApplicationContext ixApplicationContext, IXSelectionChangeEvent ixSelectionChangeEvent) {
        // Events from any other design kind are ignored, so the buttons keep their current state.
        if(!(ixApplicationContext.getCurrentDesign() instanceof IXPlatformArchitectureDesign) && !(ixApplicationContext.getCurrentDesign() instanceof IXIntegratorDesign))
            return;
        if(ixSelectionChangeEvent.isSelect()){
            // Diagram objects are first mapped to their connectivity object, so picking a
            // component's symbol counts the same as picking the component. The loop stops at the
            // first component or slot, and a change set with neither leaves every button as it
            // was.
            check:for(IXObject object : ixSelectionChangeEvent.getChangeSet()){
                if(object instanceof IXDiagramObject)
                    object =  ((IXDiagramObject) object).getConnectivity();
                if (object instanceof IXComponent || object instanceof IXSlot) {
                    assignBtn.setEnabled(true);
                    editPinMappingBtn.setEnabled(true);
                    deleteUnusedPinMappingBtn.setEnabled(true);
                    deleteAllPinMappingBtn.setEnabled(true);
                    viewPinMappingBtn.setEnabled(true);

                    createBtn.setEnabled(true);
                    destructive.setEnabled(true);
                    previewComponentBtn.setEnabled(true);
                    compareBtn.setEnabled(true);
                    break check;
                }
            }
        }
        else{
            // Any deselect disables the component-driven buttons, whatever stays selected.
            // Unassign, revise and open are not touched here because they follow the table row
            // instead.
            previewComponentBtn.setEnabled(false);
            createBtn.setEnabled(false);
            destructive.setEnabled(false);
            assignBtn.setEnabled(false);
            editPinMappingBtn.setEnabled(false);
            viewPinMappingBtn.setEnabled(false);
            deleteUnusedPinMappingBtn.setEnabled(false);
            deleteAllPinMappingBtn.setEnabled(false);
            // Compare stays enabled while exactly two table rows are selected, since two ICDs can
            // be compared without a component. Before the table exists it is left unchanged.
            if(icdTable != null && icdTable.getSelectedRows().length != 2)
                compareBtn.setEnabled(false);
        }
    }

    @Override
    public void designModified(IXApplicationContext ixApplicationContext, IXDesignModificationEvent ixDesignModificationEvent) {
        if(!(ixApplicationContext.getCurrentDesign() instanceof IXPlatformArchitectureDesign) && !(ixApplicationContext.getCurrentDesign() instanceof IXIntegratorDesign))
            return;
        // Every modification rebuilds the whole list, so assignment marks and drawings follow the
        // edits made by the invoked actions.
        refreshICDs(ixApplicationContext);

    }

    /***
     *  During the Refresh the ICDs that are applicable to the current design are grabbed from Capital and a SVG
     *  document is generated for them. This should only be executed if the current design is an IXPlatformArchitectureDesign, or
     *  IXIntegratorDesign. If the current design is a IXPlatformArchitectureDesign, the ICDs should be applicable to a component or slot (respectively).
     * @param ixApplicationContext to grab the current design
     */
    private void refreshICDs(IXApplicationContext ixApplicationContext) {
        // Both collections are cleared in place rather than replaced, so the list object handed to
        // the table model stays the same. This needs initialize to have created them first.
        icdMap.clear();
        icdDescriptors.clear();
        List<IXICD> icds = new ArrayList<>(ixApplicationContext.getApplicableICDs(ixApplicationContext.getCurrentDesign()));
        for (IXICD icd : icds) {
            ICD localICD = new ICD(icd);
            // checkComponents runs before drawing, so localICD already carries its assignment and
            // mismatch state when it is passed to the builder.
            checkComponents(ixApplicationContext, icd,localICD);
            // Integrator designs use the drawICD overload with the extra true argument. Any other
            // design kind gets no map entry and therefore no row.
            if(ixApplicationContext.getCurrentDesign() instanceof IXPlatformArchitectureDesign)
                icdMap.put(localICD, new SVGBuilder().drawICD(icd,localICD));
            else if(ixApplicationContext.getCurrentDesign() instanceof IXIntegratorDesign)
                icdMap.put(localICD, new SVGBuilder().drawICD(icd,localICD,true));
        }
        // Rows come from the map's keys, so only ICDs that received a drawing appear. Keys that
        // are equal under ICD's equals would collapse into one row.
        icdDescriptors.addAll(icdMap.keySet());
        // HashMap key order is unspecified, so the list is sorted by name with AlphaNumComparator
        // to give a stable row order.
        icdDescriptors.sort((o1, o2) -> new AlphaNumComparator<>().compare(o1.name, o2.name));
        if (icdTable != null) {
            // A fresh model is set on each refresh. JTable by default rebuilds its columns from a
            // new model, so the narrow width of column 6 is applied again after it.
            icdTable.setModel(new ICDTableModel(icdDescriptors));
            icdTable.getColumnModel().getColumn(6).setMaxWidth(20);
            icdTable.updateUI();
        }
    }

    /***
     *  Checks all Components and Slots of the current design (depending on the IXPlatformArchitectureDesign or IXIntegratorDesign)
     *  and records the first one the ICD is assigned to.
     */
    private void checkComponents(IXApplicationContext ixApplicationContext, IXICD icd, ICD localICD) {
        // Holds the design's components or slots. For any other design kind it stays empty and the
        // ICD stays unassigned.
        Set<IXConnectivityObject> components = new HashSet<>();
        // Sets the components depending on the current Design
        if(ixApplicationContext.getCurrentDesign() instanceof IXPlatformArchitectureDesign)
            components.addAll(((IXPlatformArchitectureDesign) ixApplicationContext.getCurrentDesign()).getComponents());
        else if(ixApplicationContext.getCurrentDesign() instanceof IXIntegratorDesign)
            components.addAll(((IXIntegratorDesign)ixApplicationContext.getCurrentDesign()).getSlots());

        // HashSet order is unspecified, so when several objects match, which one gets recorded is
        // not fixed. The loop ends at the first match.
        for (IXConnectivityObject component : components) {
            boolean match = false;

            // ASSOCIATED ICD(S) is read as "name:revision" split at the first colon, so "ABC:2"
            // matches name "ABC" and revision "2". A name that itself contains a colon can never
            // match this way. The assign button builds the same form.
            if (component.getProperty("ASSOCIATED ICD(S)") != null && component.getProperty("ASSOCIATED ICD(S)").contains(":") && component.getProperty("ASSOCIATED ICD(S)").substring(0, component.getProperty("ASSOCIATED ICD(S)").indexOf(":")).equals(localICD.name) && component.getProperty("ASSOCIATED ICD(S)").substring(component.getProperty("ASSOCIATED ICD(S)").indexOf(":") + 1).equals(localICD.revision)) {
                // Stored as a descriptor from the object descriptor service. A click in the table
                // later turns it back into the object with retrieveObject.
                localICD.assignedTo =
                        ((IXObjectDescriptorService) ixApplicationContext.getService(IXObjectDescriptorService.class)).toObjectDescriptor(component);
                // Mismatch checking runs only after a match, and only against the matched object.
                localICD.checkForMismatch(icd, component,ixApplicationContext);
                match = true;
            }
            /*
            It looks for functions within the component where the function is sourced from a function
            tagged with the provided ICD's id.
             */
            if(!match && component instanceof IXComponent) {
                // Slots never reach this search, so a slot matches through its property only. The
                // inner break ends the source loop and the check below ends the function loop, so
                // the first hit wins.
                for(IXFunction function : ((IXComponent) component).getFunctions()) {
                    for (IXFunction sourceFunction : function.getSourceFunctions()) {
                        // A source function without the property is skipped. The null test keeps
                        // equals from being called on null.
                        if(sourceFunction.getProperty(FUNCTION_ICD_PROPERTY_NAME) != null) {
                            if(sourceFunction.getProperty(FUNCTION_ICD_PROPERTY_NAME).equals(localICD.id)) {
                                localICD.assignedTo =
                                        ((IXObjectDescriptorService)ixApplicationContext.getService(IXObjectDescriptorService.class)).toObjectDescriptor(component);
                                localICD.checkForMismatch(icd, component, ixApplicationContext);
                                match = true;
                                break;
                            }
                        }
                    }
                    if(match)
                        break;
                }
            }

            if(match)
                break;
        }
    }


    /**
     * Pulls the host info from the current project's properties or else from the login settings
     * @param ixApplicationContext to grab the current project
     */
    private void checkServerInfo(IXApplicationContext ixApplicationContext) {
        // A login object is created even when both project properties are set, because the HTTP
        // prefix always comes from the login settings.
        LoginAction login = new LoginAction();
        // A null context or project falls through to the login settings, the same as a missing
        // CIS_HOST property.
        if(ixApplicationContext != null && ixApplicationContext.getCurrentProject() != null && ixApplicationContext.getCurrentProject().getProperty("CIS_HOST") != null)
            restHost = ixApplicationContext.getCurrentProject().getProperty("CIS_HOST");
        else{
            restHost = login.retrieveHostName();
        }
        if(ixApplicationContext != null && ixApplicationContext.getCurrentProject() != null && ixApplicationContext.getCurrentProject().getProperty("CIS_PORT") != null)
            restPort = ixApplicationContext.getCurrentProject().getProperty("CIS_PORT");
        else {
            restPort = login.retrievePort();
        }
        httpPrefix = login.retrieveHTTPPrefix();
    }


    /***
     * When the tab is first created the ICD list will be generated from Capital Device Modeler and the SVG document
     * will be generated for each ICD from Capital Device Modeler and then displayed.
     * @param ixApplicationContext to grab the application root and the current design
     * @return returns the panel to be displayed as a tab
     */
    public JPanel initialize(IXApplicationContext ixApplicationContext) {
        try
        {
            // If the version cannot be read, the stack trace is printed and the earlier value
            // (2408 on first use) keeps choosing the ICD URL form.
            currentCapitalVersion = VersionReader.getCapitalMajorVersion(ixApplicationContext.getApplicationRoot());
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        svgPanel = new SVGPanel();

        // The panel, list and map must exist before refreshICDs fills them. On a new instance
        // icdTable is still null here, so this first refresh skips the table update.
        icdDescriptors = new ArrayList<>();
        icdMap = new HashMap<>();
        checkServerInfo(ixApplicationContext);
        refreshICDs(ixApplicationContext);

        JPanel panel = new JPanel(new BorderLayout(5,5));

        // The table is built on the already filled list and shows each row's messages as an HTML
        // tooltip.
        SortableTable table = new SortableFilterableConfigurableTable(new ICDTableModel(icdDescriptors)) {
            @Override
            public String getToolTipText(MouseEvent e) {
                Point p = e.getPoint();
                int rowIndex = convertRowIndexToModel(rowAtPoint(p));
                int colIndex = convertColumnIndexToModel(columnAtPoint(p));
                // Only model column 6 has a tooltip, and only for ICDs flagged as mismatch or
                // info. Each message becomes one item of a bullet list. Returning null shows no
                // tooltip.
                if (colIndex == 6 && rowIndex > -1) {
                    // The model row index is used directly as an index into icdDescriptors, the
                    // list the model was built from.
                    ICD icd = icdDescriptors.get(rowIndex);
                    if(icd.mismatch || icd.info) {
                        StringBuilder tooltip = new StringBuilder("<html><ul style=\"padding:0px;margin-left:12px;\">");
                        for(String m : icd.messages)
                            tooltip.append("<li>").append(m).append("</li>");
                        return tooltip.append("</ul></html>").toString();
                    }
                }


                return null;
            }
        };
        setICDTable(table);
        icdTable.setName("ICD_TABLE");
        // A click shows the row's drawing and enables unassign and revise only when that ICD is
        // assigned. Open is enabled for any row.
        icdTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                try {
                    ICD icd =
                            icdDescriptors.get(icdTable.convertRowIndexToModel(icdTable.getSelectedRow()));
                    unassignBtn.setEnabled(icd.assignedTo != null);
                    upRevICD.setEnabled(icd.assignedTo != null);
                    openICDBtn.setEnabled(true);

                    svgPanel.setDocument(icdMap.get(icd));
                    // Clicking model column 5 of an assigned ICD shows the assigned object in the
                    // design through the stored descriptor. The IOException caught below is only
                    // printed.
                    if(icdTable.convertColumnIndexToModel(icdTable.getSelectedColumn())==5 && icd.assignedTo != null)
                        ixApplicationContext.show(icd.assignedTo.retrieveObject(), true, false);
                    // Compare is enabled once two rows are selected. Deselecting in the design
                    // keeps it enabled in that case, as selectionChanged shows.
                    if(icdTable.getSelectedRows().length == 2)
                        compareBtn.setEnabled(true);
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }
        });

        icdTable.setSelectionBackground(new Color(157, 207, 249));
        icdTable.setSelectionForeground(new Color(0, 0, 0));

        // Buttons added with false start disabled until a design selection or a table click
        // enables them. Auto assign, import, login and refresh are never disabled in this class.
        JToolBar toolBar = new JToolBar("ICD Tools");
        panel.add(toolBar, BorderLayout.NORTH);
        addButtonToToolbar(assignBtn, toolBar, false, "Assign Selected ICD to Selected Component");
        addButtonToToolbar(autoAssignBtn,toolBar,true, "Automatically assign ICDs matching the components Name with the Role of the ICD");
        addButtonToToolbar(unassignBtn, toolBar, false, "Remove assignment of selected ICD from the component");
        toolBar.addSeparator(new Dimension(20, 16));
        addButtonToToolbar(openICDBtn, toolBar, false, "Open the selected ICD In Capital Devices");
        addButtonToToolbar(createBtn, toolBar, false, "Create an ICD or Update an Existing ICD");
        addButtonToToolbar(destructive, toolBar, false, "Overwrite an Existing ICD");
        addButtonToToolbar(upRevICD, toolBar, false, "Create a new revision of the assigned ICD using the component to drive the content and then open the new ICD revision in the browser");
        toolBar.addSeparator(new Dimension(20, 16));
        addButtonToToolbar(previewComponentBtn, toolBar, false, "Preview the physical device");
        addButtonToToolbar(compareBtn,toolBar,false,"Compare selected ICD with selected Component (can also be used to compare to ICDs by selecting them on the table)");
        toolBar.addSeparator(new Dimension(20, 16));
        addButtonToToolbar(importAsFunctionalButton,toolBar,true,"Import ICDs as a functional design");
        // The glue pushes login and refresh to the far end of the toolbar.
        toolBar.add(Box.createHorizontalGlue());
        addButtonToToolbar(loginButton,toolBar,true,"Set the user credentials for Capital Device Modeler");
        addButtonToToolbar(refreshBtn, toolBar, true, "Force a refresh of the table (needed after Insight has completed synthesizing results)");

        //If Unassign Button is clicked run the action and then set the ICD to null on the table.
        unassignBtn.addActionListener(e1 -> {
            // A value of -1 means no row is selected, and then the click does nothing.
            if (icdTable.getSelectedRow() != -1) {
                ICD icd = icdDescriptors.get(icdTable.convertRowIndexToModel(icdTable.getSelectedRow()));
                // The descriptor is handed to the action before the row's assignedTo is cleared.
                // The row therefore shows as unassigned at once, before the deferred action runs.
                UnassignICDAction.setSelectedICD(icd.assignedTo);
                icd.assignedTo = null;
                // invokeLater defers the action to a later turn of the event thread, after this
                // listener has returned.
                SwingUtilities.invokeLater(() -> ixApplicationContext.invokeAction("plugin:Java//quavilia.action.UnassignICDAction", new ActionEvent(this, 0, "")));
                unassignBtn.setEnabled(false);
            }
        });

        //If Assign Button is clicked pass the selected ICD to the assign action, run it and disable the button.
        assignBtn.addActionListener(e1 -> {
            if (icdTable.getSelectedRow() != -1) {
                ICD icd = icdDescriptors.get(icdTable.convertRowIndexToModel(icdTable.getSelectedRow()));
                // The ICD is passed as name:revision, the same form that checkComponents parses
                // back from the component property.
                AssignICDFromTableAction.setSelectedICD(icd.name + ":" + icd.revision);
                SwingUtilities.invokeLater(() -> ixApplicationContext.invokeAction("plugin:Java//quavilia.action.AssignICDFromTableAction", new ActionEvent(this, 0, "")));
                assignBtn.setEnabled(false);
            }
        });

        // The pin mapping buttons pass no ICD. Each one only invokes the named action.
        deleteAllPinMappingBtn.addActionListener(e1 ->
                SwingUtilities.invokeLater(()->ixApplicationContext.invokeAction("plugin:Java//quavilia.pinmapping.actions.ResetComponentPinsAction", new ActionEvent(this, 0, "")))
        );

        editPinMappingBtn.addActionListener(e1 ->
                SwingUtilities.invokeLater(()-> ixApplicationContext.invokeAction("plugin:Java//quavilia.pinmapping.actions.MapComponentPinsAction", new ActionEvent(this, 0, "")))
        );

        viewPinMappingBtn.addActionListener(e1 ->
                SwingUtilities.invokeLater(()->ixApplicationContext.invokeAction("plugin:Java//capnal.com.siemens.code.disw.ies.capital.plugins.capnal.actions.platform.componentToDevicePinsMapping.viewer.ComponentToDevicePinsMapViewerAction", new ActionEvent(this, 0, "")))
        );

        deleteUnusedPinMappingBtn.addActionListener(e1 ->
            SwingUtilities.invokeLater(()->ixApplicationContext.invokeAction("plugin:Java//capnal.com.mentor.launay.fabien.capital.plugins.actions.platform.deleteUnusedComponentPinNameToDevicePinsNameMappings.DeleteUnusedComponentPinNameToDevicePinNameMappings",new ActionEvent(this,0,"")))
        );

        // Only add the listener if the button does not already have one.
        if(openICDBtn.getActionListeners().length == 0)
            openICDBtn.addActionListener(e1 -> {
                try {
                    // The provider is built from the login settings read at click time, together
                    // with the version found in initialize.
                    ICD icd = icdDescriptors.get(icdTable.convertRowIndexToModel(icdTable.getSelectedRow()));
                    LoginAction login = new LoginAction();
                    CapitalUrlProvider urlProvider = CapitalUrlProviderFactory.getProvider(currentCapitalVersion, login.retrieveHTTPPrefix(), login.retrieveHostName(), login.retrievePort());
                    String browserUrl;

                    // From 2512 up, the ICD is addressed by its id alone. A null or empty id
                    // raises an exception that the catch below prints. Older versions use name and
                    // revision.
                    if(currentCapitalVersion >= 2512) {
                        if(icd.id == null || icd.id.isEmpty()) {
                            throw new IllegalStateException("Cannot open ICD in browser for 2512+; UID not available.");
                        }
                        browserUrl = urlProvider.getOpenICDUrl(null, null, icd.id);
                    }
                    else {
                        browserUrl = urlProvider.getOpenICDUrl(icd.name, icd.revision, null);
                    }

                    // Any failure here, such as a bad URI or a desktop without browse support, is
                    // printed to the console and nothing is shown to the user.
                    Desktop.getDesktop().browse(new URI(browserUrl));
                } catch (Exception ioException) {
                    ioException.printStackTrace();
                }
            });

        // Add the preview action only if the button does not already have one.
        if(previewComponentBtn.getActionListeners().length == 0)
            previewComponentBtn.addActionListener(e1 -> SwingUtilities.invokeLater(()->ixApplicationContext.invokeAction("plugin:Java//quavilia.action.PreviewGeneratedComponentAction",new ActionEvent(this,0,""))));
        // Creates/updates the ICD with the current design based on the action  "plugin:Java//quavilia.action.QuaviLiaAction" when clicked.
        if(createBtn.getActionListeners().length == 0)
            createBtn.addActionListener(e1 -> SwingUtilities.invokeLater(()->ixApplicationContext.invokeAction("plugin:Java//quavilia.action.QuaviLiaAction",new ActionEvent(this,0,""))));

        // Creates/updates and deletes existing ICD with the current design based on the action  "plugin:Java//quavilia.action.DestructiveQuaviLiaAction" when clicked.
        if(destructive.getActionListeners().length == 0) {
            destructive.addActionListener(e1 -> SwingUtilities.invokeLater(() -> ixApplicationContext.invokeAction("plugin:Java//quavilia.action.DestructiveQuaviLiaAction", new ActionEvent(this, 0, ""))));
        }

        // Creates a new revision of the assigned ICD based on the action  "plugin:Java//quavilia.action.UpdateAssignedICD" when clicked.
        if(upRevICD.getActionListeners().length == 0) {
            upRevICD.addActionListener(e1 -> SwingUtilities.invokeLater(() -> ixApplicationContext.invokeAction("plugin:Java//quavilia.action.UpdateAssignedICD", new ActionEvent(this, 0, ""))));
        }

        //Refresh the ICDs.
        if(refreshBtn.getActionListeners().length == 0) {
            // The button invokes this class by its own action id, which reaches execute and so
            // refreshICDs. The trigger list allows exactly this kind of invocation.
            refreshBtn.addActionListener(e1 -> SwingUtilities.invokeLater(() -> ixApplicationContext.invokeAction("plugin:Java//quavilia.tab.ICDBrowserTab", new ActionEvent(this, 0, ""))));
        }

        if(loginButton.getActionListeners().length == 0)
            loginButton.addActionListener(e1 -> new LoginAction().showLoginPanel(ixApplicationContext));

        if( importAsFunctionalButton.getActionListeners().length == 0){
            importAsFunctionalButton.addActionListener(e1 -> SwingUtilities.invokeLater(() -> ixApplicationContext.invokeAction("plugin:Java//quavilia.action.ImportICDsAsSystemDesignAction", new ActionEvent(this, 0, ""))));
        }

        if(compareBtn.getActionListeners().length == 0){
            compareBtn.addActionListener(e1 -> {
                // With exactly two rows, both ICDs are passed as name:revision. With one row, only
                // the first is passed, for comparison with the design selection. With no row,
                // nothing runs. Three or more rows fall to the single-row branch, which uses the
                // first selected row.
                if(icdTable.getSelectedRows().length == 2){
                    int[] rows = icdTable.getSelectedRows();
                    ICD icd = icdDescriptors.get(icdTable.convertRowIndexToModel(rows[0]));
                    ICD secondIcd = icdDescriptors.get(icdTable.convertRowIndexToModel(rows[1]));
                    CompareICDs.setSelectedICD(icd.name + ":" + icd.revision);
                    CompareICDs.setSecondICD(secondIcd.name + ":" + secondIcd.revision);
                    SwingUtilities.invokeLater(() -> ixApplicationContext.invokeAction("plugin:Java//quavilia.action.CompareICDs", new ActionEvent(this, 0, "")));
                }else if(icdTable.getSelectedRow() >= 0){
                    ICD icd = icdDescriptors.get(icdTable.convertRowIndexToModel(icdTable.getSelectedRow()));
                    CompareICDs.setSelectedICD(icd.name + ":" + icd.revision);
                    SwingUtilities.invokeLater(() -> ixApplicationContext.invokeAction("plugin:Java//quavilia.action.CompareICDs", new ActionEvent(this, 0, "")));
                }
            });
        }

        if( autoAssignBtn.getActionListeners().length == 0)
            autoAssignBtn.addActionListener(e1 -> SwingUtilities.invokeLater(() -> ixApplicationContext.invokeAction("plugin:Java//quavilia.action.AutoAssignICDAction", new ActionEvent(this, 0, ""))));



        // Column 6 is kept narrow here for the first model. refreshICDs does the same for every
        // later model.
        icdTable.getColumnModel().getColumn(6).setMaxWidth(20);

        //Split the table up and below it the svg document view of the ICD.
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(icdTable), svgPanel);
        // The table sits above and the drawing below, with the divider starting 200 pixels from
        // the top.
        panel.add(split);
        split.setDividerLocation(200);
        return panel;
    }

    /**
     * Sets the initial enabled state and gives every button an empty 5 pixel border on each side.
     */
    private static void addButtonToToolbar(JButton button, JToolBar toolBar, boolean enabled, String tooltip) {
        toolBar.add(button);
        button.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        button.setToolTipText(tooltip);
        button.setEnabled(enabled);
    }

    @Override
    public void destroy() {
        if (icdTable != null) {
            // The table gets an empty model so that it stops showing the list before the list is
            // cleared.
            icdTable.setModel(new DefaultTableModel());
            icdTable = null;
        }
        // After this every collection field is null, so refreshICDs needs initialize to run again
        // first.
        svgPanel.clearCanvas();
        svgPanel = null;
        if(icdDescriptors != null) {
            icdDescriptors.clear();
            icdDescriptors = null;
        }
        if(icdMap != null) {
            icdMap.clear();
            icdMap = null;
        }

    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public void windowChanged(IXApplicationContext ixApplicationContext, IXWindowChangeEvent ixWindowChangeEvent) {
        // Only platform architecture designs refresh on a window change. The drawing is cleared
        // because no row is clicked after the rebuild.
        if(ixApplicationContext.getCurrentDesign() instanceof IXPlatformArchitectureDesign) {
            this.refreshICDs(ixApplicationContext);
            svgPanel.clearCanvas();
        }
    }

    @Override
    public boolean execute(IXApplicationContext ixApplicationContext) {
        this.refreshICDs(ixApplicationContext);
        return false;
    }

    @Override
    public IXAction.Trigger[] getTriggers() {
        // Only InvokeFromPlugin is listed, so this action runs when invoked by id, as the refresh
        // button does.
        return new IXAction.Trigger[]{
                IXAction.Trigger.InvokeFromPlugin
        };
    }

    @Override
    public Icon getSmallIcon() {
        return null;
    }

    @Override
    public Integer getMnemonicKey() {
        return null;
    }

    @Override
    public String getLongDescription() {
        return null;
    }
}
