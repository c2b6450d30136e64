package quavilia.pinmapping.tab;

import com.mentor.chs.api.IXAbstractConductor;
import com.mentor.chs.api.IXAbstractPin;
import com.mentor.chs.api.IXCommentSymbol;
import com.mentor.chs.api.IXDevice;
import com.mentor.chs.api.IXGraphicConversions;
import com.mentor.chs.api.IXLibraryCavity;
import com.mentor.chs.api.IXLibraryDevice;
import com.mentor.chs.api.IXLibraryDeviceFootprint;
import com.mentor.chs.api.IXLibraryDeviceFootprintConnectorDetail;
import com.mentor.chs.api.IXLibraryDeviceFootprintPinMapping;
import com.mentor.chs.api.IXLibraryObject;
import com.mentor.chs.api.IXLibrarySymbol;
import com.mentor.chs.api.IXProject;
import com.mentor.chs.api.IXRelatedEntityDatum;
import com.mentor.chs.api.IXValue;
import com.mentor.chs.api.ans.IXObjectDescriptor;
import com.mentor.chs.api.ans.IXObjectDescriptorService;
import com.mentor.chs.api.capture.IXFunctionSignal;
import com.mentor.chs.api.define.IXComponent;
import com.mentor.chs.api.define.IXComponentMapping;
import com.mentor.chs.api.event.IXDesignChangeEvent;
import com.mentor.chs.api.event.IXSelectionChangeEvent;
import com.mentor.chs.api.icd.IXICD;
import com.mentor.chs.api.icd.IXICDAssociatedSignal;
import com.mentor.chs.api.icd.IXICDPin;
import com.mentor.chs.plugin.IXApplicationContext;
import com.mentor.chs.plugin.IXOutputWindow;
import com.mentor.chs.plugin.action.IXAction;
import com.mentor.chs.plugin.action.define.IXPlatformArchitectureDesignAction;
import com.mentor.chs.plugin.event.IXDesignChangeListener;
import com.mentor.chs.plugin.event.IXSelectionChangeListener;
import com.mentor.chs.plugin.output.IXOutputTabPanel;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.StringWriter;
import java.net.URI;

import javafx.application.Platform;
import javafx.scene.control.Button;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import quavilia.action.CompareICDs;
import quavilia.action.LoginAction;
import quavilia.pinmapping.actions.SaveDetailsAction;
import quavilia.pinmapping.tab.model.Cavity;
import quavilia.pinmapping.tab.model.Conductor;
import quavilia.pinmapping.tab.model.ConnectorDetail;
import quavilia.pinmapping.tab.model.Datum;
import quavilia.pinmapping.tab.model.Device;
import quavilia.pinmapping.tab.model.Footprint;
import quavilia.pinmapping.tab.model.ICD;
import quavilia.pinmapping.tab.model.ICDPin;
import quavilia.pinmapping.tab.model.LibraryDevice;
import quavilia.pinmapping.tab.model.LibrarySymbol;
import quavilia.pinmapping.tab.model.Pin;
import quavilia.pinmapping.tab.model.PinMapping;
import quavilia.pinmapping.tab.ui.PinMappingDataModel;
import quavilia.pinmapping.tab.ui.panels.PinMappingPanel;
import quavilia.rest.CapitalUrlProvider;
import quavilia.rest.CapitalUrlProviderFactory;
import quavilia.rest.VersionReader;

/**
 * The Action class for the Pin Mapping Output Tab. It initiates the tab and sets up the buttons and the listeners for the tab
 */
public class PinMappingAction implements IXPlatformArchitectureDesignAction, IXSelectionChangeListener, IXDesignChangeListener {
    
    /**
     * "" means nothing selected. Any non-empty component name differs from it and triggers a
     * rebuild.
     */
    private String lastSelection = "";
    private PinMappingDataModel dataModel;
    
    private String icdName = "";
	private String icdRev = "";
	
	/**
	 * This is static, so the version read by one instance is used by all of them.
	 */
	private static int currentCapitalVersion = 2408; // Default value

    // We maintain a single instance of both OutputWindow and TabPanel
    private static PinMappingOutputWindow pinMappingOutputWindowInstance;
    /**
     * This is static because the output window is a single shared instance. designChanged and tab
     * creation reset it through the instance lifecycle.
     */
    private static boolean buttonsSetupComplete = false;

       /**
        * Nothing is done here. The tab is created and filled from selectionChanged.
        */
       @Override
    public boolean execute(IXApplicationContext context) {
        return true;
    }

    @Override
    public String getLongDescription() {
        return "Creates Connectivity Hub Output Tab";
    }

    @Override
    public Integer getMnemonicKey() {
        return null;
    }

    @Override
    public Icon getSmallIcon() {
        return null;
    }

    @Override
    public Trigger[] getTriggers() {
        // All triggers are returned, so the action is offered wherever the host supports it.
        return IXAction.Trigger.values();
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public String getDescription() {
        return "Creates Connectivity Hub Output Tab";
    }

    @Override
    public String getName() {
        return "Connectivity Hub";
    }

    @Override
    public String getVersion() {
        return "1.41";
    }

    @Override
    public boolean isAvailable(IXApplicationContext context) {
        return true;
    }

    @Override
    public void selectionChanged(IXApplicationContext context, IXSelectionChangeEvent event) {
        // Determines the Capital version used for URL generation
        try {
			// The version is re-read on every selection event. On failure it keeps its previous
			// value, which starts at 2408. open() uses it to choose the URL form.
			currentCapitalVersion = VersionReader.getCapitalMajorVersion(context.getApplicationRoot());
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        // Any event that is not a selection, or a selection with no component in it, takes the
        // reset branch below.
        if (event.isSelect() && context.getSelectedObjects(IXComponent.class).iterator().hasNext()) {
            try {
                IXComponent component = context.getSelectedObjects(IXComponent.class).iterator().next();
                String name = component.getAttribute("Name");

                // Reselecting the same component name does nothing, so the panel is not rebuilt.
                // designChanged clears lastSelection to force a rebuild.
                if (!name.equals(lastSelection)) {
                    lastSelection = name;

                    // 1. Always ensure the output tab is active and shown first.
                    activateAndUseCustomOutputTab(context);

                    // 2. Register the FX Ready Callback if not already complete and window is available
                    if (!buttonsSetupComplete && pinMappingOutputWindowInstance != null) {
                        PinMappingPanel innerPinMappingPanel = pinMappingOutputWindowInstance.getPinMappingPanel();
                        if (innerPinMappingPanel != null) {
                            // Set the callback. It will fire when FX is ready.
                            innerPinMappingPanel.setAllFxReadyCallback(() -> {
                                // Registers a further callback that sets up the buttons on the Swing EDT
                                innerPinMappingPanel.setAllFxReadyCallback(() -> {
                                    SwingUtilities.invokeLater(() -> {
                                        setUpButtons(pinMappingOutputWindowInstance, context);
                                        // The flag is set only after wiring has run, so each new
                                        // selection keeps re-registering the callback until it
                                        // has. Being static, it is shared by every instance of
                                        // this action.
                                        buttonsSetupComplete = true; // Mark as done only after button setup
                                    });
                                });
                            });
                        } else {
                            // This should ideally not happen if pinMappingOutputWindowInstance is created correctly
                            System.err.println("PinMappingAction: Warning: innerPinMappingPanel is null during selectionChanged. Cannot register FX ready callback.");
                        }
                    }
                    
                    // 3. Gather current data based on selection
                    dataModel = gatherCurrentData(component, context);
                    
                    // 4. Update the data model reference in the existing output window instance,
                    // null when no device was found, so the previous component is not shown
                    if (pinMappingOutputWindowInstance != null) {
                        pinMappingOutputWindowInstance.setDataModel(dataModel);
                        pinMappingOutputWindowInstance.displaySelectionDetails(context);
                    }
                    
                    
                }
            } catch (Exception e) {
                // Selecting the component again retries, and the previous component is not shown.
                lastSelection = "";
                dataModel = null;
                if (pinMappingOutputWindowInstance != null) {
                    pinMappingOutputWindowInstance.setDataModel(null);
                    pinMappingOutputWindowInstance.displaySelectionDetails(context);
                }
                e.printStackTrace();
            }
        } else {
            // Reset if no component is selected
            lastSelection = "";
            dataModel = null;
            if (pinMappingOutputWindowInstance != null) {
                // The window's model is cleared as well as the field, so displaySelectionDetails
                // does not show the previous component.
                pinMappingOutputWindowInstance.setDataModel(null); // Crucial: Update existing instance's data model
            }
            if (pinMappingOutputWindowInstance != null) {
                pinMappingOutputWindowInstance.displaySelectionDetails(context);
            }
        }
    }

    /**
     * Activates your custom output tab. It will be created if it doesn't exist,
     * or re-shown if it does.
     *
     * @param context The application context.
     */
    public static void activateAndUseCustomOutputTab(IXApplicationContext context) {
        if (context == null) {
            System.err.println("Error: IXApplicationContext is null. Cannot proceed.");
            JOptionPane.showMessageDialog(null, "Application context is null!", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        IXOutputWindow outputWindow = context.getOutputWindow();
        if (outputWindow == null) {
            System.err.println("Warning: IXOutputWindow is null. Output window might not be available."); // Use warning if not always guaranteed
            JOptionPane.showMessageDialog(null, "Output Window not available!", "Warning", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // If the instance does not exist yet, create it and its tab.
        if (pinMappingOutputWindowInstance == null) {
            // Ensure any old tab from a previous (possibly vanished) session is gone
            outputWindow.removeTabPanel("Connectivity Hub");
            
            // Create the new instance of your custom TabPanel/Window
            pinMappingOutputWindowInstance = new PinMappingOutputWindow();
            pinMappingOutputWindowInstance.setTabName("Connectivity Hub"); // Set the desired name

            // Reset the button setup flag because we are creating a new window and panel
            buttonsSetupComplete = false; 
        }

        // Registers the panel under the tab name, or returns the panel already registered under it.
        IXOutputTabPanel registeredPanel = outputWindow.getTabPanel("Connectivity Hub", pinMappingOutputWindowInstance);
        
        // Always update the instance reference to the one actually in the output window
        if (registeredPanel instanceof PinMappingOutputWindow) {
            // The static reference is rebound to whatever the output window actually holds under
            // the tab name. If a panel was already registered, the instance created above is
            // dropped in favour of it.
            pinMappingOutputWindowInstance = (PinMappingOutputWindow) registeredPanel;
            // Explicitly ensure it is selected/shown in the output window tab area
            SwingUtilities.invokeLater(() -> {
                outputWindow.activateTabPanel("Connectivity Hub");
            });
            
        } else {
            // This an issue if getTabPanel doesn't return a PinMappingOutputWindow for your known name
            System.err.println("Warning: An existing tab named 'Connectivity Hub' was found, but it was not an instance of PinMappingOutputWindow.");

        }
    }

    //Checks if all the pins in a device are empty. If they are, then it means
    //that there aren't any wires connected to the device, as all
    //wires are attached to a pin on the device
    public boolean isDeviceEmpty(IXDevice device) {
        // A device with no pins counts as empty. Any pin with at least one conductor makes it
        // non-empty.
        boolean empty = true;
        for (IXAbstractPin pin : device.getPins()) {
        	if(!pin.getConductors().isEmpty()) {
        		empty = false;
        	}
        }
        return empty;
    }

    //Gathers up all of the data from the model that is associated with the
    //selected component from the schematic/formboard
    public PinMappingDataModel gatherCurrentData(IXComponent component, IXApplicationContext context) {
    	
    	PinMappingDataModel model = null;
    	
    	// Retrieves the corresponding Device object from the connectivity database
        Device devObj = getDevice(component, context);
        
        // Get the associated ICD
        IXICD icd = getIxIcd(component, context);
        
        // Gets the necessary object descriptor from the database
        IXObjectDescriptor descriptor = null;
        if (component != null) {
        	descriptor = ((IXObjectDescriptorService) context.getService(IXObjectDescriptorService.class)).toObjectDescriptor(component);
        }
        
        //Gets the signal column from the database
        String signalCol = getSignalCol(context.getCurrentProject());
        
        //gets the ICD attribute property from component and device
        String assignedIcd = component.getProperty("ASSOCIATED ICD(S)");
        
        
        //No model is made if no device was found.
        if (devObj == null) {
        	// With no matching device, this method returns null and no model is built.
        	context.getOutputWindow().println("No device objects found. Please ensure synthesis is on.");
        } else if (devObj != null) {
            
            ICD icdObj = null;
            LibraryDevice icdLibraryDevice = null;
            if (icd != null) {
            	IXLibraryDevice libDev = icd.getLibraryDevice();
            	if (libDev != null) {
            		// The ICD carries its own library device, built from the ICD's library device.
            		// This is separate from the one looked up by the component's part number
            		// below.
            		icdLibraryDevice = createNewDevice(libDev);
            	}
            	icdObj = createNewICD(icd, icdLibraryDevice);
            }
            
            LibraryDevice libraryDeviceObj = null;
            
            
            // Retrieves the library device matching the component's part number
            if (component != null && component.getAttribute("PartNumber") != null && !component.getAttribute("PartNumber").isBlank()) {
                IXLibraryDevice libraryDevice = null;
                IXLibraryObject libObj = context.getLibrary().getLibraryObject(component.getAttribute("PartNumber"));
                if (libObj instanceof IXLibraryDevice) {
                    libraryDevice = (IXLibraryDevice) libObj;
	                libraryDeviceObj = createNewDevice(libraryDevice);
                }
            }

            model = new PinMappingDataModel(descriptor, devObj, icdObj, libraryDeviceObj, signalCol, assignedIcd, context.getParentFrame());
        }
        
        return model;
    }

    /**
     * Given a component, Retrieves the corresponding Device object from the connectivity database
     * @param component
     * @param context
     * @return
     */
    public Device getDevice(IXComponent component, IXApplicationContext context) {
        // Makes sure all the proper things aren't null before attempting to retrieve the device
        // from the database
    	if (component != null && context.getCurrentDesign() != null && context.getCurrentDesign().getConnectivity() != null) {
    		// Step through the the list of devices in the connectivity database and return the
    	    // matching device object
    		for (IXDevice d : context.getCurrentDesign().getConnectivity().getDevices()) {
    			// Devices are matched to the component by Name, and the first match is returned. A
    			// null component or missing design or connectivity gives null.
    			if (d.getAttribute("Name").equals(component.getAttribute("Name"))) {
    				// Missing part number or ICD properties become "" so the Device never holds
    				// null for them.
    				String componentPartNumber = (component.getAttribute("PartNumber") != null) ? component.getAttribute("PartNumber") : "";
				    String currentIcd = (component.getProperty("ASSOCIATED ICD(S)") != null) ? component.getProperty("ASSOCIATED ICD(S)") : "";
				    Device devObject = new Device(d.getAttribute("Name"), componentPartNumber, currentIcd);
					for (IXAbstractPin pin : d.getPins()) {
						Pin pinObj = new Pin(pin.getAttribute("Name"));
						for (IXAbstractConductor conductor : pin.getConductors()) {
							String netName = conductor.getAttribute("Name");
							String color = "";
							String carrier = "";
							String partNumber = "";
							String type = "S";
							// The colour description is read only when a wire colour is set.
							// Otherwise color stays "".
							if (!conductor.getAttribute("WireColor").isEmpty()) {
								color =  conductor.getAttribute("ColorDescription");
							}
							Conductor conObject = new Conductor(netName, color, carrier, partNumber, type);
							// If no mapping matches, the conductor keeps carrier "" and type "S".
							// A conductor without a multicore gets its own net name as its
							// carrier, keeps type "S", and keeps an empty part number.
							if (conductor.getMulticore() != null) {
								for (IXComponentMapping m : component.getMappings()) {
									// A conductor's multicore is matched to a carrier by name
									// prefix. The first mapping in iteration order whose carrier
									// name starts the multicore name wins, and the break stops the
									// search there.
									if (m.getCarrier() != null && conductor.getMulticore().getAttribute("Name").startsWith(m.getCarrier().getAttribute("Name"))) {
										conObject.setCarrier(m.getCarrier().getAttribute("Name"));
										conObject.setPartNumber(conductor.getMulticore().getAttribute("PartNumber"));
										// If the multicore has a blank part number, the carrier's
										// synthesis implementation type is used in its place.
										if(conObject.getPartNumber().isBlank()) {
											conObject.setPartNumber(m.getCarrier().getAttribute("CarrierSynthesisImplementationType"));
										}
										conObject.setType("C");
										for (IXFunctionSignal fSig : m.getCarrier().getCarriedSignals()) {
											conObject.addCarriedSignal(fSig.getAttribute("Name"));
										}
										break;
									}
								}
							} else {
								conObject.setCarrier(netName);
							}
							pinObj.addConductor(conObject);
						}
						devObject.addPin(pinObj);
					}
					
					
					//retrieves all of the property values that indicate user defined mapping details. Adds
                    //the mapping information to the device object
					for (IXValue val : component.getProperties()) {
						if (val.getName().startsWith("[PIN_SIGNAL_MAP]")) {
							// The offset 16 is the length of the "[PIN_SIGNAL_MAP]" prefix. For
							// example, a property named "[PIN_SIGNAL_MAP]SIG_A" with value "P3"
							// becomes signal "SIG_A" mapped to pin "P3".
							String signalName = val.getName().substring(16);
							String pinName = val.getValue();
							devObject.addPinMapping(signalName, pinName);
						}
					}
					
					return devObject;
				}
			}
    	}
    	
		return null;
    }
    
    /**
     * Finds and returns an existing ICD that is associated to the selected component.
     * @param component
     * @param context
     * @return
     */
    public IXICD getIxIcd(IXComponent component, IXApplicationContext context) {
        
        IXICD icd = null;
        
        // Makes sure component object isn't null
        if (component == null) {
            return null;
        }
        
        // Get the property on the component that names the associated ICD
        String assignedICD = component.getProperty("ASSOCIATED ICD(S)");
        
        // If the ICD property attached to the component isn't null, then it finds the
        // matching ICD from the capital application
        if (assignedICD != null && assignedICD.contains(":")) {
            // The text is split at the first colon. "ICD_X:B" gives name "ICD_X" and revision "B",
            // and "A:B:C" gives name "A" and revision "B:C". With no colon, no lookup happens and
            // null is returned.
            String icdName = assignedICD.substring(0, assignedICD.indexOf(":"));
            String icdRev = assignedICD.substring(assignedICD.indexOf(":") + 1);
            // Only the first ICD returned for the name and revision is used, and any others are
            // ignored.
            for (IXICD possibleIcd : context.getICDsByNameAndRevision(icdName, icdRev)) {
                icd = possibleIcd;
                break;
            }
        }
        
        return icd;
    }
    
    /**
     * Obtains the property containing the pin prediction resource
     * @param project
     * @return
     */
    public String getSignalCol(IXProject project) {
        String signalCol = "";
        // The result is "" when there is no project or the property is missing or blank, and never
        // null.
        if (project != null && project.getProperty("Pin_Predict_Property_Name") != null && !project.getProperty("Pin_Predict_Property_Name").isBlank()) {
            signalCol = project.getProperty("Pin_Predict_Property_Name");
        } else {
            signalCol = "";
        }
        
        return signalCol;
    }
    
    /**
     * populates a new library device from a ixLibDev object
     * @param libDev
     * @return LibraryDevice
     */
    private LibraryDevice createNewDevice(IXLibraryDevice libDev) {
    	LibraryDevice libraryDevice = null;
        if (libDev != null) {
			libraryDevice = new LibraryDevice(libDev.getAttribute("PartNumber"));
			// Pulls all footprint information, along with connector and pin information for the footprint
			for (IXLibraryDeviceFootprint lDF : libDev.getDeviceFootprints()) {
			    Footprint footprint = new Footprint(libraryDevice);
			    for (IXLibraryDeviceFootprintConnectorDetail lDFCD : lDF.getConnectorDetails()) {
			        ConnectorDetail connectorDetailObj = new ConnectorDetail(lDFCD.getAssociatedConnector().getAttribute("PartNumber"), lDFCD.getAttribute("ConnectorName"));
			        for (IXLibrarySymbol librarySymbol : lDFCD.getAssociatedConnector().getLibrarySymbols()) {
			            // Library symbols without a graphic are skipped and produce no SVG.
			            if (librarySymbol.getSymbol() != null) {
			                StringWriter svg = new StringWriter();
			                IXGraphicConversions.XSVGContext xsvgContext = new IXGraphicConversions.XSVGContext();
			                xsvgContext.m_outputContextualInformation = true;
			                librarySymbol.getSymbol().getSVG(svg, xsvgContext);
			                LibrarySymbol symbolObj = new LibrarySymbol(svg.toString());
			                connectorDetailObj.addLibrarySymbol(symbolObj);
			                
			                // Every symbol with a graphic is added as a library symbol. A comment
			                // symbol is also passed to addConnectorLibrarySymbol once for each
			                // related datum, and never when it has none.
			                if (librarySymbol.getSymbol() instanceof IXCommentSymbol) {
			                    for (IXRelatedEntityDatum datum : ((IXCommentSymbol) librarySymbol.getSymbol()).getRelatedEntityDatums()) {
			                        Datum datumObj = new Datum(datum.getAttribute("Name"), datum.getID(), datum.getRelatedEntityType());
			                        symbolObj.addDatum(datumObj);
			                        connectorDetailObj.addConnectorLibrarySymbol(symbolObj);
			                    }
			                }
			            }
			        }
			        for (IXLibraryDeviceFootprintPinMapping pinMapping : lDFCD.getFootprintPinMappings()) {
			        	PinMapping pinMappingObj = new PinMapping(pinMapping.getPin().getAttribute("Name"), pinMapping.getAttribute("ConnectorName"), pinMapping.getCavity().getAttribute("Name"));
			        	connectorDetailObj.addPinMapping(pinMappingObj);
			        }
			        footprint.addConnectorDetail(connectorDetailObj);
			    }
			    libraryDevice.addFootprint(footprint);
			}
			
			// Collects all cavity objects from the library device and creates new cavity objects
			// from that information. Essentially this model mimics the structure retrieved from
			// the database
			for (IXLibraryCavity cavity : libDev.getCavities()) {
				Cavity cavityObj = new Cavity(cavity.getAttribute("Name"));
				// Cavity attributes and properties go through the same addAttribute call,
				// attributes first, so the cavity object does not tell them apart.
				for (IXValue val : cavity.getAttributes()) {
					cavityObj.addAttribute(val.getName(), val.getValue());
				}
				for (IXValue val : cavity.getProperties()) {
					cavityObj.addAttribute(val.getName(), val.getValue());
				}
				libraryDevice.addCavity(cavityObj);
			}
        }
        return libraryDevice;
    }

    /**
     * populates a new ICD object using an ixICD object.
     * @param icd
     * @return
     */
    private ICD createNewICD(IXICD icd, LibraryDevice libraryDevice) {	
        //ICD object schematic
        ICD icdObj = new ICD(icd.getAttribute("Name"), icd.getAttribute("Revision"), icd.getAttribute("ReleaseLevel"), libraryDevice);
        for (IXICDPin pin : icd.getPinSignalAssociations()) {
            ICDPin pinObj = new ICDPin(pin.getAttribute("PinName"));
            for (IXICDAssociatedSignal s : pin.getAssociatedSignals()) {
                pinObj.addAssociatedSignal(s.getAttribute("NetName"));
            }
            
            // ICD pin attributes and properties are merged through one addAttribute call,
            // attributes first. updateAttrPropForDevice runs afterwards, so these values take
            // precedence over cavity values.
            for (IXValue val : pin.getAttributes()) {
                pinObj.addAttribute(val.getName(), val.getValue());
            }
            
            for (IXValue val : pin.getProperties()) {
                pinObj.addAttribute(val.getName(), val.getValue());
            }
            icdObj.addPin(pinObj);
        }
        
        // This must run after all pins are added, because it only touches pins already in the ICD
        // object.
        updateAttrPropForDevice(icdObj);
        
        return icdObj;
    }
    
    /**
     * Updates ICD object pins with information on cavities that wasn't
     * provided by the user. Adds attributes and properties from library device cavities
     * that aren't present in the pins from the ICD.
     * @param icd
     */
    private void updateAttrPropForDevice(ICD icd) {
    	// Values from the library device's cavities fill only keys a pin lacks, matched by pin
    	// name equal to cavity name. If pin "P1" has K1 and cavity "P1" has K1 and K2, only K2 is
    	// added, and the pin's own K1 stays.
    	if (icd.getLibraryDevice() != null) {
    		for (ICDPin pin : icd.getPins()) {
    			for (Cavity cavity : icd.getLibraryDevice().getCavities()) {
    				if (pin.getPinName().equals(cavity.getName())) {
    					for (String key : cavity.getAttributes().keySet()) {
    						if (!pin.getAttributes().containsKey(key)) {
    							pin.addAttribute(key, cavity.getAttributes().get(key));
    						}
    					}
    				}
    			}
    		}
    	}
    }
    
    //Sets up the proper action listeners to the buttons on the panel
    private void setUpButtons(PinMappingOutputWindow outputWindow, IXApplicationContext context) {
        // Get the actual JavaFX panel from the outputWindow instance
        PinMappingPanel innerPinMappingPanel = outputWindow.getPinMappingPanel();
        
        // This check is crucial because innerPinMappingPanel might still be null
        // if the pinMappingOutputWindowInstance or its constructor had an issue.
        if (innerPinMappingPanel != null) {
            // Get all buttons from their respective detail panels
            Button okButton = innerPinMappingPanel.getMappingDetailsPanel().getOKButton();
            Button openButton = innerPinMappingPanel.getMappingDetailsPanel().getOpenButton();
            Button viewButton = innerPinMappingPanel.getMappingDetailsPanel().getViewButton();
            Button newRevButton = innerPinMappingPanel.getMappingDetailsPanel().getNewRevButton();
            Button saveDButton = innerPinMappingPanel.getMappingDetailsPanel().getSaveDestructiveButton();
            Button saveCButton = innerPinMappingPanel.getMappingDetailsPanel().getSaveConstructiveButton();
            Button compareButton = innerPinMappingPanel.getMappingDetailsPanel().getCompareButton();
            Button deleteButton = innerPinMappingPanel.getMappingDetailsPanel().getDeleteButton();
            
            // Electrical Details Panel Buttons
            Button electricalViewButton = innerPinMappingPanel.getElectricalDetailsPanel().getViewButton();
            Button electricalNewRevButton = innerPinMappingPanel.getElectricalDetailsPanel().getNewRevButton();
            Button electricalSaveDButton = innerPinMappingPanel.getElectricalDetailsPanel().getSaveDestructiveButton();
            Button electricalSaveCButton = innerPinMappingPanel.getElectricalDetailsPanel().getSaveConstructiveButton();
            Button electricalCompareButton = innerPinMappingPanel.getElectricalDetailsPanel().getCompareButton();
            Button electricalDeleteButton = innerPinMappingPanel.getElectricalDetailsPanel().getDeleteButton();

            // Set external action listeners for buttons that trigger save operations.
            // These methods will be dispatched to the Swing EDT.
            innerPinMappingPanel.getMappingDetailsPanel().setExternalActionListener(e -> SwingUtilities.invokeLater(() -> {
                try {
                    save(context);
                } catch (Exception ex) {
                    // Exceptions are reduced to a message on stderr, and the user sees nothing.
                    System.err.println("PinMappingAction: Error saving: " + ex.getMessage());
                }
            }));
            innerPinMappingPanel.getElectricalDetailsPanel().setExternalActionListener(e -> SwingUtilities.invokeLater(() -> {
                try {
                    save(context);
                } catch (Exception ex) {
                    System.err.println("PinMappingAction: Error saving: " + ex.getMessage());
                }
            }));

            // Set JavaFX button action listeners
            Platform.runLater(() -> {
                okButton.setOnAction(e -> SwingUtilities.invokeLater(() -> {
                    try {
                        save(context);
                    } catch (Exception ex) {
                        System.err.println("PinMappingAction: Error saving: " + ex.getMessage());
                    }
                }));
                
                openButton.setOnAction(e -> SwingUtilities.invokeLater(() -> {
                    try {
                        open(context);
                    } catch (Exception ex) {
                        System.err.println("PinMappingAction: Error opening: " + ex.getMessage());
                    }
                }));
                
                newRevButton.setOnAction(e -> SwingUtilities.invokeLater(() -> {
                    try {
                        newRev(context);
                    } catch (Exception ex) {
                        System.err.println("PinMappingAction: Error invoking UpdateAssignedICD: " + ex.getMessage());
                    }
                }));
                
                viewButton.setOnAction(e -> SwingUtilities.invokeLater(() -> {
                    try {
                        context.invokeAction("plugin:Java//quavilia.action.PreviewGeneratedComponentAction", new ActionEvent(this, 0, ""));
                    } catch (Exception ex) {
                        System.err.println("PinMappingAction: Error invoking PreviewGeneratedComponentAction: " + ex.getMessage());
                    }
                }));
                
                saveCButton.setOnAction(e -> SwingUtilities.invokeLater(() -> {
                    try {
                        context.invokeAction("plugin:Java//quavilia.action.QuaviLiaAction", new ActionEvent(this, 0, ""));
                    } catch (Exception ex) {
                        System.err.println("PinMappingAction: Error invoking QuaviLiaAction (Constructive): " + ex.getMessage());
                    }
                }));
                
                saveDButton.setOnAction(e -> SwingUtilities.invokeLater(() -> {
                    try {
                        saveD(context);
                    } catch (Exception ex) {
                        System.err.println("PinMappingAction: Error invoking DestructiveQuaviLiaAction: " + ex.getMessage());
                    }
                }));
                
                compareButton.setOnAction(e -> SwingUtilities.invokeLater(() -> {
                    try {
                        compare(context);
                    } catch (Exception ex) {
                        System.err.println("PinMappingAction: Error during compare: " + ex.getMessage());
                    }
                }));
                
                deleteButton.setOnAction(e -> SwingUtilities.invokeLater(() -> {
                    try {
                        deleteMappings(context);
                    } catch (Exception ex) {
                        System.err.println("PinMappingAction: Error deleting mappings: " + ex.getMessage());
                    }
                }));
                
                // Electrical Panel handlers
                electricalNewRevButton.setOnAction(e -> SwingUtilities.invokeLater(() -> {
                    try {
                        newRev(context);
                    } catch (Exception ex) {
                        System.err.println("PinMappingAction: Error invoking UpdateAssignedICD: " + ex.getMessage());
                    }
                }));

                electricalViewButton.setOnAction(e -> SwingUtilities.invokeLater(() -> {
                    try {
                        context.invokeAction("plugin:Java//quavilia.action.PreviewGeneratedComponentAction", new ActionEvent(this, 0, ""));
                    } catch (Exception ex) {
                        System.err.println("PinMappingAction: Error invoking PreviewGeneratedComponentAction: " + ex.getMessage());
                    }
                }));

                electricalSaveCButton.setOnAction(e -> SwingUtilities.invokeLater(() -> {
                    try {
                        context.invokeAction("plugin:Java//quavilia.action.QuaviLiaAction", new ActionEvent(this, 0, ""));
                    } catch (Exception ex) {
                        System.err.println("PinMappingAction: Error invoking QuaviLiaAction (Constructive): " + ex.getMessage());
                    }
                }));

                electricalSaveDButton.setOnAction(e -> SwingUtilities.invokeLater(() -> {
                    try {
                        saveD(context);
                    } catch (Exception ex) {
                        System.err.println("PinMappingAction: Error invoking DestructiveQuaviLiaAction: " + ex.getMessage());
                    }
                }));

                electricalCompareButton.setOnAction(e -> SwingUtilities.invokeLater(() -> {
                    try {
                        compare(context);
                    } catch (Exception ex) {
                        System.err.println("PinMappingAction: Error during compare: " + ex.getMessage());
                    }
                }));

                electricalDeleteButton.setOnAction(e -> SwingUtilities.invokeLater(() -> {
                    try {
                        deleteMappings(context);
                    } catch (Exception ex) {
                        System.err.println("PinMappingAction: Error deleting mappings: " + ex.getMessage());
                    }
                }));
            }); // End Platform.runLater()
        } else {
            // This block is reached if innerPinMappingPanel is null when setUpButtons is called.
            System.err.println("PinMappingAction: setUpButtons: PinMappingPanel within PinMappingOutputWindow is null. Cannot set up buttons.");
        }
    }
    
    /**
     * Static accessor for the single PinMappingOutputWindow instance.
     * This can be used by other classes to get a handle on the tab if needed,
     * without creating a new one.
     * @return The single PinMappingOutputWindow instance managed by this action.
     */
    public static PinMappingOutputWindow getPinMappingOutputWindowInstance() {
        return pinMappingOutputWindowInstance;
    }

    //Saves the model object into the SaveDetailsAction class for later use.
    //That class will save the schematic/formboard's ICD details according to
    //the current state of the model
    private void save(IXApplicationContext context) {
        if (dataModel != null) {
            // SaveDetailsAction reads this static field when invoked, so it must be set before
            // invokeAction below. When there is no model it is cleared instead, and no save is
            // invoked.
            SaveDetailsAction.device = dataModel.getDevice(); // Update SaveDetailsAction
            // Only invoke the save action when there is a device to save
            if (dataModel != null && dataModel.getDevice() != null) {
                context.invokeAction("plugin:Java//" + SaveDetailsAction.class.getName(), new ActionEvent(this, 0, ""));
            } else {
                System.err.println("PinMappingAction: dataModel is null during save. Cannot determine selectedComponent.");
            }
        } else {
            SaveDetailsAction.device = null; // Set to null if dataModel is null
        }
    }
    
    //refreshes the panel with all the current information from the model
    private void refresh(IXApplicationContext context, PinMappingPanel pinMappingPanel) {
        // The panel is only updated when present, but TestAction is invoked in either case.
        if (pinMappingPanel != null) {
            pinMappingPanel.updatePanelData(dataModel); // Update the existing panel
        } else {
            System.err.println("PinMappingAction: pinMappingPanel is null during refresh.");
        }
        context.invokeAction("plugin:Java//quavilia.pinmapping.actions.TestAction", new ActionEvent(this, 0, ""));
    }
    
    //Invokes the destructive save action
    private void saveD(IXApplicationContext context) {
        // Only YES proceeds. NO or closing the dialog leaves the ICD untouched.
        int result = JOptionPane.showConfirmDialog(context.getParentFrame(), "This will overwrite any existing ICD Data! Are you sure?", "Overwrite ICD Details", JOptionPane.YES_NO_OPTION);
        if (result == JOptionPane.YES_OPTION) {
            context.invokeAction("plugin:Java//quavilia.action.DestructiveQuaviLiaAction", new ActionEvent(this, 0, ""));
        }
    }
    
    //Opens the ICD associated with the selected component on the formboard/schematic
    private void open(IXApplicationContext context) {
        if (dataModel != null && dataModel.getIcd() != null) {
            // The live ICD is looked up again from the component's ASSOCIATED ICD(S) property,
            // because the URL needs its ID or its name and revision.
            IXICD icd = getIxIcd((IXComponent) dataModel.getComponentDescriptor().retrieveObject(), context);
            if (icd != null) {
                try {
                    LoginAction login = new LoginAction(); // Create instance
                    CapitalUrlProvider urlProvider = CapitalUrlProviderFactory.getProvider(
                        currentCapitalVersion,
                        login.retrieveHTTPPrefix(),
                        login.retrieveHostName(),
                        login.retrievePort()
                    );

                    String browserUrl;
                    // From version 2512 onward the URL is built from the ICD's ID alone. Earlier
                    // versions use name and revision. A missing ID at 2512 or later throws, and
                    // the exception is printed below, so no browser opens.
                    if (currentCapitalVersion >= 2512) {
                        // For 2512+, use UID (ID)
                        if (icd.getID() != null && !icd.getID().isEmpty()) {
                            browserUrl = urlProvider.getOpenICDUrl(null, null, icd.getID());
                        } else {
                            // Handle case where UID is not available for 2512+
                            throw new IllegalStateException("Cannot open ICD in browser for 2512+; UID not available.");
                        }
                    } else {
                        // For pre-2512, use Name and Revision
                        browserUrl = urlProvider.getOpenICDUrl(icd.getAttribute("Name"), icd.getAttribute("Revision"), null);
                    }

                    Desktop.getDesktop().browse(new URI(browserUrl));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            System.err.println("PinMappingAction: Cannot open ICD: dataModel or ICD is null.");
        }
    }
    
    //Invokes the compare action. The action contains dialog windows that allow
    //the user to compare the selected element with another ICD
    private void compare(IXApplicationContext context) {
    	// Ensure dataModel and its ICD are not null
    	if (dataModel != null && dataModel.getIcd() != null) {
	    	icdName = dataModel.getIcd().getName();
	    	icdRev = dataModel.getIcd().getRevision();
	    	// The selection is handed over in the same "name:revision" form that getIxIcd parses,
	    	// and it must be set before CompareICDs is invoked.
	    	CompareICDs.setSelectedICD(icdName + ":" + icdRev);
	        context.invokeAction("plugin:Java//" + CompareICDs.class.getName(), new ActionEvent(this, 0, ""));
        } else {
            System.err.println("PinMappingAction: dataModel or ICD is null during compare. Cannot set icdName/icdRev.");
        }
    }
    
    private void deleteMappings(IXApplicationContext context) {
    	// Only YES runs the reset. Any other answer leaves mappings and the model unchanged.
    	int result = JOptionPane.showConfirmDialog(context.getParentFrame(), "Are you sure you want to delete all pin mappings?", "Delete Pin Mapping Details", JOptionPane.YES_NO_OPTION);
        if (result == JOptionPane.YES_OPTION) {
        	context.invokeAction("plugin:Java//quavilia.pinmapping.actions.ResetComponentPinsAction", new ActionEvent(this, 0, ""));
        	// The device is marked reset only after the reset action has been invoked. The table
        	// is then redrawn from the model.
        	if (dataModel != null) {
        		dataModel.getDevice().setResetStatus(true);
        	}
        	if (pinMappingOutputWindowInstance != null) {
	        	pinMappingOutputWindowInstance.getPinMappingPanel().refreshTable();
	        }
        }
    }
    
    //Invokes the UpdateAssignedICD action, which creates a new revision of the ICD associated with the 
    //currently selected component
    private void newRev(IXApplicationContext context) {
    	if (dataModel.getIcd() != null) {
    		// The dialog shows "name:revision" and the current release level, and only YES invokes
    		// the revision action.
    		String icdIdentifier = dataModel.getIcd().getName() + ":" + dataModel.getIcd().getRevision();
    		int result = JOptionPane.showConfirmDialog(context.getParentFrame(), "The current ICD " + icdIdentifier + " is "
    				+ "currently at " + dataModel.getIcd().getRelease() + " Release Level. Are you "
    				+ "sure you want to revise this ICD?", "Revise ICD", JOptionPane.YES_NO_OPTION);
    		if (result == JOptionPane.YES_OPTION) {
    			context.invokeAction("plugin:Java//quavilia.action.UpdateAssignedICD", new ActionEvent(this, 0, ""));
    		}
    	}
    }

    //Clears the panel listener in case the design changes and the panel
    //isn't needed anymore
    @Override
    public void designChanged(IXApplicationContext context, IXDesignChangeEvent event) {
        // The tab and the static instance are dropped together, so the next selection builds a
        // fresh window. Creating it resets buttonsSetupComplete at that point.
        context.getOutputWindow().removeTabPanel("Connectivity Hub");
        
        dataModel = null;
        setPinMappingOutputWindowInstance(null);
        // Clearing lastSelection makes the next selection of the same component count as new.
        lastSelection = ""; // Reset last selection to force re-initialization on next selection
    }

    public static void setPinMappingOutputWindowInstance(PinMappingOutputWindow outputWindow) {
        pinMappingOutputWindowInstance = outputWindow;
    }
}
