package quavilia.pinmapping.tab.ui.panels;

import base.icons.IconStore;
import base.svg.SVGPanel;

import com.mentor.chs.plugin.IXApplicationContext;

import java.awt.BorderLayout;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.util.Duration;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import quavilia.pinmapping.constants.Constants;
import quavilia.pinmapping.tab.model.Cavity;
import quavilia.pinmapping.tab.model.Device;
import quavilia.pinmapping.tab.model.ICD;
import quavilia.pinmapping.tab.model.ICDPin;
import quavilia.pinmapping.tab.model.LibraryDevice;
import quavilia.pinmapping.tab.ui.PinMappingDataModel;
import quavilia.pinmapping.tab.ui.tableModel.PinMappingTableModel;
import quavilia.pinmapping.tab.ui.tableModel.PinMappingTableRow;

/**
 * The main panel for the pin mapping functionality.
 * <br><br>
 * It contains two main sub-panels:
 * <ul>
 * <li>{@link ElectricalDetailsPanel}: Displays the list of pins from the device and their electrical properties.</li>
 * <li>{@link MappingDetailsPanel}: Shows mapping details for a selected pin and controls visibility of its sub-components.</li>
 * </ul>
 * It initializes these sub-panels on the Swing EDT but populates them with JavaFX content
 * when `notifyFxReady` is called by the sub-panels.
 *
 */

public class PinMappingPanel extends JPanel {
	
	
	///////////// Instance Variables ////////////////
	
	/** The panel displaying electrical pin details. */
	private ElectricalDetailsPanel electricalDetailsPanel;
	/** The panel displaying mapping details and footprint. */
	private MappingDetailsPanel mappingPanel;
	
	
	/** The current device model. */
	private Device device;
	/** The current library device model. */
	private LibraryDevice libraryDevice;
	/** The current ICD model. */
	private ICD icd;
	/** The name of an associated ICD, if any. */
	private String associatedIcd;

	/** Button to save pin mapping details. */
	public Button ok = new Button(SAVE_DETAILS, new ImageView(IconStore.getInstance().findScaledFXIcon("save", Constants.TOOLBAR_ICON_SIZE)));
        /** Constant for the save button label. */
		public static final String SAVE_DETAILS = "Save Details";
		
		/**
		 * Constant indicating the mode is set to {@code ICD}
		 */
		public static final String ICD_MODE = "ICD";
	
	/**
	 * The root header prefix for signal mapping in TCL.
	 */
	public static final String PROPERTY_HEADER = "[" + "PIN_SIGNAL_MAP" + "]";
	
	/** Flag indicating if the connector view is currently showing. */
	private boolean showingConnector = false;
	
	
	
	/** The name of the column containing signal names (e.g., "Signal_Name"). */
	private String signalCol = "Signal_Name";
	
	
	/** The overall data model for the loaded design data. */
	private PinMappingDataModel dataModel;
	
	/** The application context. */
	private IXApplicationContext appContext;

	/** The main split pane dividing the ElectricalDetailsPanel and MappingDetailsPanel. */
	private JSplitPane mainSplitPane;
	/** The complete split pane including the main panels and the footprint connector view. */
	private JSplitPane completeSplitPane;

	/** Placeholder label shown while FX components are initializing. */
	private JLabel loadingLabel;

	/** Flag indicating if the electrical details FX panel is ready. */
	private boolean electricalFxReady = false;
	/** Flag indicating if the mapping details FX panel is ready. */
	private boolean mappingFxReady = false;
	/** Callback to execute when all FX panels are ready. */
	private Runnable allFxReadyCallback = null;

	//////////////////////////////////////////////////
	///////////////// Constructor ///////////////////
	//////////////////////////////////////////////////
	
	/**
	 * Constructs the main PinMappingPanel.
	 *
	 * @param initialDataModel The initial data model to load.
	 * @param context The application context.
	 */
	public PinMappingPanel(PinMappingDataModel initialDataModel, IXApplicationContext context) {
		// BorderLayout.
		super(new BorderLayout());
		// The model is only kept here. It is loaded into the sub-panels once both JavaFX parts
		// report ready.
		this.appContext = context;
		this.dataModel = initialDataModel;

		// Create the loading label and add it to the center.
		loadingLabel = new JLabel("Loading Connectivity Hub...", SwingConstants.CENTER);
		add(loadingLabel, BorderLayout.CENTER);

		// Initialize the Swing panels early.
		// They will internally set up their JavaFX components and call notifyFxReady later.
		electricalDetailsPanel = new ElectricalDetailsPanel(/*device*/ null, /*icd*/ null, /*signalCol*/ "Signal_Name", /*capitalFrame*/ null, this); // Pass parent reference
		mappingPanel = new MappingDetailsPanel(/*icd*/ null, /*libraryDevice*/ null, /*associatedIcd*/ null, this); // Pass parent reference

		// Create the main split pane immediately.
		mainSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, electricalDetailsPanel, mappingPanel);
		// Extra width is shared evenly between the two panels.
		mainSplitPane.setResizeWeight(0.5);
		mainSplitPane.setContinuousLayout(true);

		// Do NOT add mainSplitPane here. It will be added when both FX panels are ready.
		// Do NOT call Platform.runLater here for component population.
	}

	
	//////////////////////////////////////////////////
	////////////////// Other Methods /////////////////
	//////////////////////////////////////////////////
	
	/**
	 * Called by the sub-panels (via their inner FX panel) when their FX content is ready.
	 * Enables the components in the listener.
	 */
	public void notifyFxReady(Object source) {
		if (source == electricalDetailsPanel) {
			electricalFxReady = true;
		} else if (source == mappingPanel) {
			mappingFxReady = true;
		}

		// Calls with any other source set no flag. Once both flags are true, every further call
		// schedules this whole block again.
		if (electricalFxReady && mappingFxReady) {
			// Both JavaFX components are now ready. Perform the final Swing EDT operations.
			SwingUtilities.invokeLater(() -> {

				// Add the splitPane, removing the loading label.
				remove(loadingLabel);
				add(mainSplitPane, BorderLayout.CENTER);

				// Ensure the FX components are fully created and visible in the scene graph
				// before accessing them for listener setup.
				Platform.runLater(() -> {
					// Set up listeners.
					electricalDetailsPanel.mode.setOnAction(e -> switchMode());
					mappingPanel.showFootprintButton.setOnAction(e -> SwingUtilities.invokeLater(() -> showFootprintConnector()));
					electricalDetailsPanel.getRefreshButton()
						.setOnAction(e -> refreshTable());
					electricalDetailsPanel.pinPrediction.setOnAction(e -> electricalDetailsPanel.sortByFuzzyNameMatch(electricalDetailsPanel.table, mappingPanel.associatedDataTable));
				});

				// Re-validate and repaint to ensure correct Swing layout with new content.
				revalidate();
				repaint();

				// Now load data if it was provided.
				if (this.dataModel != null) {
					// updatePanelData only queues its work on the FX thread, so the callback below
					// can run before the panels actually hold the data.
					updatePanelData(this.dataModel);
				} else {
					// If no data model is provided, ensure panels are in a cleared state.
					electricalDetailsPanel.clearData();
					mappingPanel.clearData();
				}

				// Trigger any callbacks now that everything is ready.
				if (allFxReadyCallback != null) {
					// The callback runs at most once and is then cleared.
					allFxReadyCallback.run();
					allFxReadyCallback = null;
				}
			});
		}
	}

	/**
	 * Sets a callback to be executed when all FX panels are ready.
	 *
	 * @param callback The Runnable to execute.
	 */
	public void setAllFxReadyCallback(Runnable callback) {
		this.allFxReadyCallback = callback;
		// If both panels are already ready, the callback runs at once on the caller's thread
		// instead of waiting for notifyFxReady.
		if (electricalFxReady && mappingFxReady) {
			this.allFxReadyCallback.run();
			this.allFxReadyCallback = null;
		}
	}

	/**
	 * Updates the panels with new data from the provided {@link PinMappingDataModel}.
	 *
	 * @param newDataModel The new data model to display.
	 */
	public void updatePanelData(PinMappingDataModel newDataModel) {
		// The field is set right away, but the fields below are read inside the FX task. If this
		// method is called twice before the tasks run, both tasks see the newest model.
		this.dataModel = newDataModel;

		Platform.runLater(() -> {
			if (this.dataModel != null) {
				this.device = this.dataModel.getDevice();
				this.icd = this.dataModel.getIcd();
				this.libraryDevice = this.dataModel.getLibraryDevice();
				String icdDev = (icd != null) ? icd.getName() : null;
				String libraryDev = (libraryDevice != null) ? libraryDevice.getName() : null;
				this.signalCol = this.dataModel.getSignalCol();
				this.associatedIcd = this.dataModel.getAssociatedIcd();
				
				// Update Electrical Details Panel.
				electricalDetailsPanel.updateData(device, icd, signalCol, dataModel.getCapitalFrame());
				
				// Update Mapping Panel's critical references and initial data.
		        mappingPanel.updateData(icd, libraryDevice, associatedIcd); // Pass ICD and LibraryDevice models
		        // Pass the JavaFX TreeTableView instance to MappingDetailsPanel
		        if (electricalDetailsPanel.table != null) {
		            mappingPanel.setPinMappingTable(electricalDetailsPanel.table);
		        } else {
		            System.err.println("PinMappingPanel: Error: electricalDetailsPanel.table is null after updateData. Cannot set pin mapping table in MappingDetailsPanel.");
		        }
		        // Provide reference to MappingDetailsPanel to ElectricalDetailsPanel
		        electricalDetailsPanel.mappingPanel = mappingPanel;
	        // Initial old property updates (only for non-bus pins typically shown on map).
	        TreeMap<String, String> mappings = new TreeMap<String, String>();
        		if (device != null) {
        			for (String propertyName : device.getPinMappings().keySet()) {
        				String propertyValue = device.getPinMappings().get(propertyName);
        				// A value with a comma lists several signals. Only single-signal mappings
        				// are passed on.
        				if (propertyValue.split(",").length == 1) { // Only show single-signal mappings on map initially.
        					mappings.put(propertyName, propertyValue);
        				}
        			}
        		}
        
        		getOriginalMappings(mappings); // This method internally calls methods in MappingDetailsPanel.

			} else {
				// If dataModel is null (e.g., clear happened before load), clear UI.
				electricalDetailsPanel.clearData();
				mappingPanel.clearData();
				this.device = null;
				this.icd = null;
				this.libraryDevice = null;
				this.signalCol = "Signal_Name";
				this.showingConnector = false;
				// This hides the right-hand panel and drops any connector view, so a later load
				// starts without the footprint shown.
				setVisibility(false); // Ensure mapping details are hidden if data is null
			}
		});
	}
	
	/**
	 * Populates the original mappings in the mapping panel based on the device data model.
	 *
	 * @param deviceMappings A map of original pin names to signal names.
	 */
    public void getOriginalMappings(Map<String, String> deviceMappings){
        for (String oldLibPin: deviceMappings.keySet()) {
            String signalName = deviceMappings.get(oldLibPin);
            mappingPanel.handleOldMappings(oldLibPin, signalName);
        }
    }
	
	/**
	 * Sets the visibility of the {@link MappingDetailsPanel} and adjusts the split pane.
	 *
	 * @param showMappingDetails True to show the mapping details panel, false to hide it.
	 */
	public void setVisibility(boolean showMappingDetails) {
		// Swing components are changed on the Swing EDT only.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(() -> setVisibility(showMappingDetails));
			return;
		}
	    // If the complete split pane (with connector) is visible, remove it first.
		if (completeSplitPane != null) {
			remove(completeSplitPane);
			completeSplitPane = null; // Reset for next toggle
			showingConnector = false;
			// If mainSplitPane was not the root of the CENTER position due to the connector,
			// re-add it here after completeSplitPane has been removed.
			if (mainSplitPane != null && mainSplitPane.getParent() != this) {
				add(mainSplitPane, BorderLayout.CENTER);
			}
		}

	    if (mainSplitPane == null) {
	        System.err.println("PinMappingPanel: mainSplitPane is null in setVisibility. This indicates an initialization order issue.");
	        return; // Cannot proceed if mainSplitPane is not initialized
	    }

		// Showing goes to the FX thread, waits 20 ms and then returns to the EDT. Hiding goes
		// straight to the EDT. Either way the change lands after the revalidate at the end of this
		// method.
		if (showMappingDetails) {
			Platform.runLater(() -> {
				// Short delay before the split pane is changed on the Swing EDT.
				PauseTransition pause = new PauseTransition(Duration.millis(20)); // 20ms delay
				pause.setOnFinished(e -> {
					// Back to Swing EDT after pause to modify Swing components
					SwingUtilities.invokeLater(() -> {
						mainSplitPane.setRightComponent(mappingPanel);
						mainSplitPane.setDividerLocation(0.5); // Set divider for two panels
						revalidate();
						repaint();
					});
				});
				pause.play();
			});
	    } else {
			SwingUtilities.invokeLater(() -> {
				// Hide the mapping details by replacing them with an empty panel.
				mainSplitPane.setRightComponent(new JPanel());
				// A location of 1.0 puts the divider at the far right, so the left panel takes the
				// whole width.
				mainSplitPane.setDividerLocation(1.0); // Give all space to the electrical details panel
				revalidate();
				repaint();
			});
		}
		// Ensure the layout is updated after setting visibility.
		revalidate();
		repaint();
	}

	/**
	 * Toggles the display of the footprint connector view.
	 */
	@SuppressWarnings("deprecation")
	private void showFootprintConnector() {
		// Only proceed if not already showing, and there's data to show.
		if (!showingConnector && !mappingPanel.connectorSymbolSVG.isEmpty()) {
			// Both the SVG panel and its contents are built before mainSplitPane is moved. If an
			// IOException is thrown, the layout is left unchanged and showingConnector stays
			// false.
			try {
				// Wrap the SVGPanel in a JPanel to ensure it fits the JSplitPane's component model cleanly.
				JPanel svgWrapperPanel = new JPanel(new BorderLayout());
				
				// Create a fresh SVGPanel with the connector SVG data before it's displayed.
				mappingPanel.svgPanel = new SVGPanel();
				
				// Add additional SVG data to the SVGPanel for display.
				for (String connName : mappingPanel.connectorSymbolSVG.keySet()) {
					String svgString = mappingPanel.connectorSymbolSVG.get(connName);
					// Use the connector's part number and name for display in the SVG panel.
					String displayName = connName + " (" + mappingPanel.partNumToName.get(connName) + ")";
					mappingPanel.svgPanel.addAdditionalSVG(displayName, svgString);
				}
			    mappingPanel.svgPanel.addSelectionListener((id) ->{mappingPanel.selectPinForID(id);});
			    mappingPanel.svgPanel.getSVGPanelListeners().add((state) -> {mappingPanel.toggleMappedPins();});
			    
			    svgWrapperPanel.add(mappingPanel.svgPanel);
			    
				// Remove mainSplitPane from this panel so it can become
				// the left component of the completeSplitPane.
				if (mainSplitPane != null && mainSplitPane.getParent() == this) {
					this.remove(mainSplitPane);
				}

				// Create a new horizontal split pane.
				completeSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
						this.mainSplitPane, // Use this.mainSplitPane as the left component
						svgWrapperPanel); // The wrapper panel containing the footprint image is on the right.
				// Two thirds of any extra width goes to the pin panels and one third to the
				// footprint.
				completeSplitPane.setResizeWeight(0.66); // Adjust weight as needed.
				completeSplitPane.setContinuousLayout(true);

				// Add the complete split pane to replace the main split pane in the center.
				this.add(completeSplitPane, BorderLayout.CENTER);

				showingConnector = true;

			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			// Hide the connector: remove the complete split pane and revert to the mainSplitPane.
			if (completeSplitPane != null) {
				remove(completeSplitPane);
				completeSplitPane = null; // Dispose of it.
			}
			// Ensure mainSplitPane is back in the center and its content (mappingDetailsPanel)
			// is restored to its original position on the right.
			if (mainSplitPane != null && mainSplitPane.getParent() != this) {
				this.add(mainSplitPane, BorderLayout.CENTER);
			}
			// Re-set mappingDetailsPanel to the right component and restore its divider location.
			if (mainSplitPane != null) {
				// This also undoes the empty placeholder that setVisibility(false) puts on the
				// right.
				mainSplitPane.setRightComponent(mappingPanel);
				mainSplitPane.setDividerLocation(0.5); // Restore original divider position for two panels (0.5 based on setVisibility)
			}
			
			showingConnector = false;
		}
		// Call revalidate and repaint on the main PinMappingPanel container.
		this.revalidate();
		this.repaint();
	}

    
    	/**
    	 * Switch mode command.
    	 */
    	@SuppressWarnings("unchecked")
        private void switchMode(){
    		// Both buttons are disabled first and then re-enabled only by the branches that allow
    		// them. pinPrediction is on in both ICD and library mode, and autoMap only in ICD
    		// mode.
    		electricalDetailsPanel.autoMap.setDisable(true);
            electricalDetailsPanel.pinPrediction.setDisable(true);
            String selectedMode = electricalDetailsPanel.mode.getSelectionModel().getSelectedItem();
            // A null selection is handled as Manual mode. Any other value without "Manual" is ICD
            // mode if it contains "ICD", and library mode otherwise.
            if(selectedMode != null && !selectedMode.contains("Manual")){ //ICD or Library mode
            	electricalDetailsPanel.tableModel.setShowValidation(true);
                // Validation mode makes the table read-only; Manual mode makes it editable again
                // below.
                electricalDetailsPanel.table.getTreeTable().setEditable(false);
                electricalDetailsPanel.pinPrediction.setDisable(false);
                
                electricalDetailsPanel.getActionGroup().setVisible(false);
            	electricalDetailsPanel.getActionGroup().setManaged(false);
            	electricalDetailsPanel.getSaveGroup().setVisible(false);
            	electricalDetailsPanel.getSaveGroup().setManaged(false);
            	electricalDetailsPanel.getViewCompareBox().setVisible(false);
            	electricalDetailsPanel.getViewCompareBox().setManaged(false);
            	electricalDetailsPanel.getSeparator1().setVisible(false);
            	electricalDetailsPanel.getSeparator1().setManaged(false);
            	electricalDetailsPanel.getSeparator2().setVisible(false);
            	electricalDetailsPanel.getSeparator2().setManaged(false);
            	
                if(selectedMode.contains(ICD_MODE)){
                	// The tooltip uses the model's signal column and falls back to the panel's
                	// mode-specific column when that is null or blank.
                	if(dataModel.getSignalCol() == null || dataModel.getSignalCol().isBlank()){
                		electricalDetailsPanel.pinPrediction.setTooltip(new Tooltip("Predict pin mapping based on " + electricalDetailsPanel.signalColICD + " pin property. Use \' as hotkey."));
                	}
                	else{
                		electricalDetailsPanel.pinPrediction.setTooltip(new Tooltip("Predict pin mapping based on " + dataModel.getSignalCol() + " pin property. Use \' as hotkey."));
                	}   	
                    electricalDetailsPanel.autoMap.setDisable(false);
                    validatePins(electricalDetailsPanel.tableModel, icd);
                    // Update MappingDetailsPanel with ICD data.
                    mappingPanel.updateForICD();
                }
                else{//Library mode
                	if(dataModel.getSignalCol() == null || dataModel.getSignalCol().isBlank()){
                		electricalDetailsPanel.pinPrediction.setTooltip(new Tooltip("Predict pin mapping based on " + electricalDetailsPanel.signalColLibrary + " pin property. Use \' as hotkey."));
                	}
                	else{
                		electricalDetailsPanel.pinPrediction.setTooltip(new Tooltip("Predict pin mapping based on " + dataModel.getSignalCol() + " pin property. Use \' as hotkey."));
                	}
                    validatePins(electricalDetailsPanel.tableModel, libraryDevice);
                    // Update MappingDetailsPanel with LibraryDevice data.
                    mappingPanel.updateForLibraryDevice();
                } 
                
                // This refresh makes the table redraw with the validation results just written
                // into the rows.
                electricalDetailsPanel.table.getTreeTable().refresh();
                setVisibility(true);
                
            }
            else{//Manual mode
            	electricalDetailsPanel.table.getTreeTable().setEditable(true);
            	electricalDetailsPanel.tableModel.setShowValidation(false);
            	setVisibility(false);
            	
            	electricalDetailsPanel.getActionGroup().setVisible(true);
            	electricalDetailsPanel.getActionGroup().setManaged(true);
            	electricalDetailsPanel.getSaveGroup().setVisible(true);
            	electricalDetailsPanel.getSaveGroup().setManaged(true);
            	electricalDetailsPanel.getViewCompareBox().setVisible(true);
            	electricalDetailsPanel.getViewCompareBox().setManaged(true);
            	electricalDetailsPanel.getSeparator1().setVisible(true);
            	electricalDetailsPanel.getSeparator1().setManaged(true);
            	electricalDetailsPanel.getSeparator2().setVisible(true);
            	electricalDetailsPanel.getSeparator2().setManaged(true);
            	
            	electricalDetailsPanel.getSaveConstructiveButton().setDisable(false);
            	// These three buttons are only enabled when an associated ICD exists. Nothing here
            	// disables them.
            	if(associatedIcd != null) {
            		electricalDetailsPanel.getSaveDestructiveButton().setDisable(false);
            		electricalDetailsPanel.getNewRevButton().setDisable(false);
            		electricalDetailsPanel.getCompareButton().setDisable(false);
            	}
            	electricalDetailsPanel.getViewButton().setDisable(false);
            	electricalDetailsPanel.getDeleteButton().setDisable(false);
            }
            electricalDetailsPanel.sortTree(electricalDetailsPanel.table.getRoot());
    		// The pin-name column is editable only in Manual mode.
    		electricalDetailsPanel.refreshPinNameColumnEditability(electricalDetailsPanel.table.getTreeTable(),
    		            electricalDetailsPanel.mode.getSelectionModel().getSelectedItem() != null && electricalDetailsPanel.mode.getSelectionModel().getSelectedItem().contains("Manual"));
        }
    	
    	/**
    	 * Validates pins in the table model against the provided ICD model.
    	 *
    	 * @param tableModel The {@link PinMappingTableModel} constituting the data table.
    	 * @param ixicd The {@link ICD} model to validate against.
    	 */
    	private void validatePins(PinMappingTableModel tableModel, ICD ixicd) {
            // Codes written to row.validated here: 0 means no ICD pin has this name, 1 means the
            // name matches but the nets differ (or the ICD pin lists no signals), 2 means a full
            // match, and 3 means a full match on a pin that carries more than one net. A null ICD
            // leaves every row's previous validation as it was.
            if(ixicd == null){ return;}
            boolean multiComplete;
            Map<String, Set<String>> pinNames = new HashMap<String, Set<String>>();
            Set<String> signals;
            for(ICDPin pin: ixicd.getPins()){
                signals = new HashSet<String>();
                for(String signal: pin.getAssociatedSignals()){
                    signals.add(signal);
                }
                // If two ICD pins share a name, the later one overwrites the earlier signal set.
                pinNames.put(pin.getPinName(), signals);
            }
            
            Set<String> netNames;
            for(PinMappingTableRow row: tableModel.getRows()){
                // Every row starts as a mismatch. It is only raised when a pin name matches, so
                // rows from an earlier validation never keep a stale result.
                row.setValidationMessage("No matching ICD pin");
                row.validated = Constants.DELETE;
                multiComplete = false;
                // Check pin name.
                for(Map.Entry<String, Set<String>> e: pinNames.entrySet()){
                    // Names are compared ignoring case. A partial match does not break the loop,
                    // so another key that also matches ignoring case can still upgrade the row to
                    // a full match.
                    if(row.pinName.equalsIgnoreCase(e.getKey())){
                        row.validated = Constants.WARNING;
                        row.setValidationMessage("Partial match due to differences in attached nets vs. expected");
                        // Check signal names.
                        netNames = new HashSet<String>(Arrays.asList(row.netName.split(", ")));
                        signals = new HashSet<String>(e.getValue());
                        // If the ICD pin has no expected signals, keep the partial match.
                        if(signals.isEmpty()){ break;}
                        // Multiple nets matching the expected signal count are marked separately on a full match.
                        if(netNames.size() > 1 && netNames.size() == signals.size()) {
                            multiComplete = true;
                        }
                        // This removes against the copy, while the next line uses the untouched
                        // original set, so the two checks do not disturb each other.
                        signals.removeAll(netNames);
                        netNames.removeAll(e.getValue());
                        if(signals.isEmpty() && netNames.isEmpty()){
                        	if(multiComplete) {
                        		row.validated = Constants.COMPLETE_MULTIPLE;
                        		row.setValidationMessage("");
                        		break;
                        	}
                            row.setValidationMessage("");
                            row.validated = Constants.COMPLETE;
                            break;
                        }
                    }
                }
            }
            
     }

    	/**
    	 * Validates pins in the table model against the provided LibraryDevice model.
    	 *
    	 * @param tableModel The {@link PinMappingTableModel} constituting the data table.
    	 * @param libraryDevice The {@link LibraryDevice} model to validate against.
    	 */
    	
    @SuppressWarnings("deprecation")
    private void validatePins(PinMappingTableModel tableModel, LibraryDevice libraryDevice){
        // A null library device leaves this set empty, so every row is marked "No matching library
        // pin".
        Set<String> pinNames = new HashSet<String>();
        if(libraryDevice != null){
            for(Cavity cav: libraryDevice.getCavities()){
                pinNames.add(cav.getName());
            }
        }
        
        for(PinMappingTableRow row: tableModel.getRows()){
            row.setValidationMessage("No matching library pin");
            row.validated = Constants.DELETE;
            // Unlike the ICD check, this is an exact, case-sensitive name match. Nets are never
            // compared; a row only moves to 3 when its net text holds a comma.
            if(pinNames.contains(row.pinName)){
                row.setValidationMessage("");
                row.validated = Constants.COMPLETE;
                if(row.netName.split(",").length > 1) {
                    row.setValidationMessage("");
                    row.validated = Constants.COMPLETE_MULTIPLE;
                }
            }
        }
    }

	/**
	 * Gets the {@link ElectricalDetailsPanel} instance.
	 *
	 * @return The electrical details panel.
	 */
	public ElectricalDetailsPanel getElectricalDetailsPanel() {
		return electricalDetailsPanel;
	}

	/**
	 * Gets the {@link MappingDetailsPanel} instance.
	 *
	 * @return The mapping details panel.
	 */
	public MappingDetailsPanel getMappingDetailsPanel() {
		return mappingPanel;
	}
	
	
	/**
	 * Redraws the panel content.
	 */
	public void redraw() {
		// Switch modes on the FX thread, then update the layout.
		Platform.runLater(() -> {
			// switchMode works on JavaFX controls, so it is run on the FX thread.
			switchMode();
			revalidate();
			repaint();
		});
	}
    
    /**
     * Refreshes the data in the {@link ElectricalDetailsPanel} table.
     */
    public void refreshTable() {
     		// Step 1: Re-fetch and prepare the table's root structure
            electricalDetailsPanel.updateData(device, icd, signalCol, dataModel.getCapitalFrame()); // This should update electricalDetailsPanel's internal state

            // Step 2: Ensure MappingDetailsPanel's reference to the JavaFX TreeTableView is current.
            // This is crucial if updateData caused the TreeTableView instance to change.
            Platform.runLater(() -> {
                // The table may be a new instance after updateData, so MappingDetailsPanel gets
                // the current reference on the FX thread.
                if (electricalDetailsPanel.table != null) {
                    mappingPanel.setPinMappingTable(electricalDetailsPanel.table);
                } else {
                    System.err.println("PinMappingPanel: Error: electricalDetailsPanel.table is null during refreshTable. Cannot set pin mapping table.");
                }
        	});
    }

	
	/**
	 * Clears the GUI content of the panel and resets internal data models.
	 */
	public void clearContent() {
		// Clear the underlying data models and tables.
		// Call the clearData() method on the child panels.
		// This will handle their internal data models and UI content.
		if (electricalDetailsPanel != null) {
	    	electricalDetailsPanel.clearData();
	    }
	    if (mappingPanel != null) {
	    	mappingPanel.clearData();
	    }
	    // Reset your internal state variables.
	    this.dataModel = null;
	    this.device = null;
	    this.icd = null;
	    this.libraryDevice = null;
	    // This restores the same default signal column the panel starts with.
	    this.signalCol = "Signal_Name";
	    this.associatedIcd = null;
	    this.showingConnector = false;
	    
	    // Ensure mapping details panel is hidden.
	    setVisibility(false);
	    // Revalidate and repaint the main panel to reflect changes.
	    revalidate();
	    repaint();
	}
    
    /**
     * Cleans up resources used by the PinMappingPanel and its children. This should be called when the panel is
     * permanently removed from the UI.
     */
    public void cleanupResources() {
    	if (electricalDetailsPanel != null) {
    		electricalDetailsPanel.cleanup(); // Delegate to electricalDetailsPanel's cleanup
    	}
	    
    	if (mappingPanel != null) {
    		mappingPanel.cleanup(); // Delegate cleanup to MappingDetailsPanel
    	}
	    
	    // The child panels are cleaned up but stay referenced.
	    this.appContext = null; // Clear reference to application context.
	}
    
}
