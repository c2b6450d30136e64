package quavilia.pinmapping.tab;

import com.mentor.chs.plugin.IXApplicationContext;
import com.mentor.chs.plugin.IXPlatformPlugin;
import com.mentor.chs.plugin.output.IXOutputTabPanel;

import javax.swing.JPanel;

import quavilia.pinmapping.constants.Constants;
import quavilia.pinmapping.tab.ui.PinMappingDataModel;
import quavilia.pinmapping.tab.ui.panels.PinMappingPanel;

/**
 * Hosts the Pin Mapping UI inside an output-console tab.
 * Owns the {@link PinMappingPanel} and forwards lifecycle/data events to it.
 */
public class PinMappingOutputWindow implements IXPlatformPlugin, IXOutputTabPanel {

    /** Tab title. */
    private String tabName;
    /** Data model shown by the panel. */
    private PinMappingDataModel dataModel;
    /** Panel embedded into the tab. */
    private PinMappingPanel pinMappingPanel;

    /**
     * Sets tab title prior to initialization.
     *
     * @param tabName preferred tab label
     */
    public void setTabName(String tabName) {
        // Only used in the error message of displaySelectionDetails.
        this.tabName = tabName;
    }

    /**
     * Provides the data model used by the panel.
     *
     * @param dataModel populated Pin Mapping data model
     */
    public void setDataModel(PinMappingDataModel dataModel) {
        // Must be set before initialize, which builds the panel from it. displaySelectionDetails
        // later pushes this same reference again.
        this.dataModel = dataModel;
    }

    /** {@inheritDoc} */
    @Override
    public JPanel initialize(IXApplicationContext context) {
        pinMappingPanel = new PinMappingPanel(this.dataModel, context);

        return pinMappingPanel;
    }

    /** {@inheritDoc} */
    @Override
    public void destroy() {
        if (pinMappingPanel != null) {
            // Panel resources are released before the reference is dropped. Afterwards clear does
            // nothing and displaySelectionDetails only logs.
            pinMappingPanel.cleanupResources();
        }
        pinMappingPanel = null;
    }

    /** {@inheritDoc} */
    @Override
    public void clear() {
        if (pinMappingPanel != null) {
            pinMappingPanel.clearContent();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void displaySelectionDetails(IXApplicationContext context) {
        if (this.pinMappingPanel != null) {
            // The stored model is passed. The context argument is not read here.
            this.pinMappingPanel.updatePanelData(this.dataModel);
        } else {
            // Logged instead of thrown, so the host keeps running before the tab is initialized.
            System.err.println("PinMappingOutputWindow: ERROR: Cannot display selection details: pinMappingPanel is null for tab '" + this.tabName + "'. Tab might not be initialized yet.");
        }
    }

    /**
     * Returns the embedded panel.
     *
     * @return {@link PinMappingPanel} instance or {@code null} before initialization
     */
    public PinMappingPanel getPinMappingPanel() {
        return pinMappingPanel;
    }

    /** {@inheritDoc} */
    @Override
    public String getDescription() {
        return "Connectivity Hub Tab Panel";
    }

    /** {@inheritDoc} */
    @Override
    public String getName() {
        return "Connectivity Hub Tab Panel";
    }

    /** {@inheritDoc} */
    @Override
    public String getVersion() {
        return Constants.VERSION;
    }
}
