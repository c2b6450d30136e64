/*
 * Builds SVG markup strings that draw a device, component, slot or ICD as a coloured box with pin
 * squares down its right edge, and one labelled line running right from each pin for each signal,
 * conductor or net on it. The public entry points resolve their input first: a component becomes
 * the design device of the same name, and an ICD reference of the form "name:rev" becomes a local
 * ICD model checked against the component. Each drawing method makes two passes over the same
 * pins. The first counts rows to size the viewBox and device box. The second appends the elements,
 * moving y down PIN_SPACE per row. Messages in the ICD model turn matching pin names or net lines
 * red, and the private helpers share only the StringBuilder passed to them.
 */
package quavilia.tab;

import base.comparators.AlphaNumComparator;

import com.mentor.chs.api.IXAbstractConductor;
import com.mentor.chs.api.IXAbstractPin;
import com.mentor.chs.api.IXCavity;
import com.mentor.chs.api.IXConnectivityObject;
import com.mentor.chs.api.IXConnector;
import com.mentor.chs.api.IXDevice;
import com.mentor.chs.api.IXDevicePin;
import com.mentor.chs.api.IXLibraryDeviceFootprint;
import com.mentor.chs.api.IXLibraryDeviceFootprintConnectorDetail;
import com.mentor.chs.api.IXLibraryDeviceFootprintPinMapping;
import com.mentor.chs.api.IXLibraryDevicePin;
import com.mentor.chs.api.IXSignal;
import com.mentor.chs.api.IXSlot;
import com.mentor.chs.api.define.IXComponent;
import com.mentor.chs.api.icd.IXICD;
import com.mentor.chs.api.icd.IXICDAssociatedSignal;
import com.mentor.chs.api.icd.IXICDPin;
import com.mentor.chs.plugin.IXApplicationContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JToolBar;

import quavilia.model.ICD;

public class SVGBuilder {

    /**
     * Fill colours for the large device box: orange when drawing an ICD, light blue for devices
     * and slots.
     */
    public static final String ICD_COLOR = "orange";
    public static final String DEV_COLOR = "lightblue";

    /**
     * Height of one row in pixels; it also sizes the viewBox, the device box and each connector
     * box, so all three stay in step with the number of rows drawn.
     */
    public static final int PIN_SPACE = 25;
    /**
     * X of the device pin squares; connector pins, in slot and footprint drawings, sit 50 px
     * further right at 195.
     */
    public static final int DEFAULT_PIN_X = 145;
    /**
     * Y of the first row; the device box starts at y=100, so the first pin square sits 25 px below
     * its top edge.
     */
    public static final int START_PIN_Y = 125;
    public static final int CONN_WIDTH = 50;
    /**
     * Vertical gap above a connector box where the connector's name is written.
     */
    public static final int CONN_NAME_PADDING = 12;


    /**
     * A missing property gives a null string, which fetchICD turns into a null ICD, so the
     * component is drawn with no mismatch colouring.
     */
    public String drawComponent(IXComponent component, IXApplicationContext context) {
        String icdAttr = component.getProperty("ASSOCIATED ICD(S)");
        return drawComponent(component, context, icdAttr);
    }

    /**
     * Splits at the first colon, so "ABC:2" looks up name "ABC" and revision "2", and "A:B:C"
     * looks up "A" with revision "B:C". It returns null when the string is null, has no colon or
     * matches no ICD. When several ICDs match, the first from the set's iterator is used.
     */
    public static ICD fetchICD(String icdAttr, IXApplicationContext context, IXConnectivityObject component) {
        ICD icd = null;
        if (icdAttr != null && icdAttr.contains(":")) {
            String name = icdAttr.substring(0, icdAttr.indexOf(":"));
            String rev = icdAttr.substring(icdAttr.indexOf(":") + 1);
            Set<? extends IXICD> icds = context.getICDsByNameAndRevision(name, rev);
            if (!icds.isEmpty()) {
                IXICD ix = icds.iterator().next();
                icd = createICDfromIXICD(ix, context, component);
            }
        }
        return icd;
    }

    /**
     * Wraps the platform ICD and runs checkForMismatch against the given component; isMismatchPin
     * and isMismatchSignal later read the resulting model's messages list. A null ICD gives null,
     * which the drawing methods treat as "no ICD".
     */
    private static ICD createICDfromIXICD(IXICD icd, IXApplicationContext context, IXConnectivityObject component) {
        ICD localIcd;
        if (icd != null) {
            localIcd = new ICD(icd);
            localIcd.checkForMismatch(icd, component, context);
            return localIcd;
        } else {
            return null;
        }
    }

    public String drawDevice(IXDevice device, String icdAttr, IXApplicationContext context) {
        return drawDevice(device, fetchICD(icdAttr, context, device));
    }

    public String drawDevice(IXDevice device, IXICD icd, IXApplicationContext context) {
        return drawDevice(device, createICDfromIXICD(icd, context, device));
    }

    /**
     * Dispatches on the runtime type, testing IXComponent first, then IXDevice, then IXSlot; any
     * other connectivity object draws nothing and yields an empty string.
     */
    public String drawPinList(IXConnectivityObject component, IXApplicationContext context, ICD icd) {
        if (component instanceof IXComponent) {
            return drawComponent((IXComponent) component, context, icd);
        } else if (component instanceof IXDevice) {
            return drawDevice((IXDevice) component, icd);
        } else if (component instanceof IXSlot) {
            return drawSlot((IXSlot) component, icd);
        } else { //Backup plan incase you can't cast the thing.  Not sure when this could happen
            return "";
        }
    }

    /**
     * Finds the first device in the current design whose Name equals the component's Name,
     * ignoring case, and draws that device with the given ICD.
     */
    public String drawComponent(IXComponent component, IXApplicationContext context, ICD icd) {
        for (IXDevice dev : context.getCurrentDesign().getConnectivity().getDevices()) {
            if (dev.getAttribute("Name").equalsIgnoreCase(component.getAttribute("Name"))) {
                return drawDevice(dev, icd);
            }
        }
        return ""; //This is a backup plan in case the svg doesn't get created
    }

    public String drawComponent(IXComponent component, IXApplicationContext context, String icdAttr) {
        ICD icd = fetchICD(icdAttr, context, component);
        return drawComponent(component, context, icd);
    }

    /**
     * True when any ICD message starts with "Conductor <signal> ". The trailing space keeps signal
     * "S1" from matching a message about "S10". A null ICD means no mismatch.
     */
    private boolean isMismatchSignal(ICD icd, String signal) {
        boolean mismatch = false;
        if (icd != null) {
            for (String message : icd.messages) {
                if (message.startsWith("Conductor " + signal + " ")) {
                    mismatch = true;
                    break;
                }
            }
        }
        return mismatch;
    }

    /**
     * Same prefix test as isMismatchSignal but for "Pin <pin> " messages, so pin "1" does not
     * match a message about pin "12".
     */
    private boolean isMismatchPin(ICD icd, String pin) {
        boolean mismatch = false;
        if (icd != null) {
            for (String message : icd.messages) {
                if (message.startsWith("Pin " + pin + " ")) {
                    mismatch = true;
                    break;
                }
            }
        }
        return mismatch;
    }

    private String drawSlot(IXSlot slot, ICD icd) {
        // Starts one below the number of mated connectors, to count the spacing rows between
        // connectors. Each pin then adds one row per signal, or a single row when it has none. For
        // example, two connectors whose pins carry 1, 0 and 3 signals give 1 + 1 + 1 + 3 = 6 rows.
        int totalSignals = slot.getMatedConnectors().size() - 1;
        for (IXConnector matedConnector : slot.getMatedConnectors()) {
            for (IXAbstractPin p : matedConnector.getPins()) {
                if (p.getSignals().isEmpty()) {
                    totalSignals++;
                } else {
                    totalSignals += p.getSignals().size();
                }
            }
        }

        // The header's viewBox height comes from the row count just computed, so this count must
        // match the rows drawn below.
        StringBuilder sb = generateSVGHeader(totalSignals);
        //Device label
        sb.append("<text x=\"0\" y=\"90\"")
                .append(" fill=\"black\">")
                .append(slot.getAttribute("Name"))
                .append("</text>");
        //Device box
        drawDeviceGraphic(totalSignals, sb, DEV_COLOR);

        int y = START_PIN_Y;

        // Connectors and, below, their pins are sorted with the alphanumeric comparator so the
        // slot draws in the same order each time.
        List<IXConnector> connectors = new ArrayList<>(slot.getMatedConnectors());
        connectors.sort(new AlphaNumComparator<>());
        for (IXConnector c : connectors) {
            // The connector box starts 10 px above its first pin square. Its height is connSigs *
            // PIN_SPACE + 10, so three rows give an 85 px box running from y-10 to y+75, just past
            // the last square, which ends at y+60.
            int startRec = y - 10;
            int connSigs = 0; //includes pins
            //connector name
            drawPinText(sb, DEFAULT_PIN_X + 50, startRec - CONN_NAME_PADDING,
                    c.getAttribute("Name"), false);
            List<IXAbstractPin> pins = new ArrayList<>(c.getPins());
            pins.sort(new AlphaNumComparator<>());
            for (IXAbstractPin p : pins) {
                //connector pin graphic
                drawPinGraphic(sb, DEFAULT_PIN_X + 50, y);
                //connector pin
                drawPinText(sb, DEFAULT_PIN_X + 50, y, p.getAttribute("Name"), false);
                //device pin graphic
                drawPinGraphic(sb, DEFAULT_PIN_X, y);
                // Every connector pin here is cast to IXCavity to reach the device pin it is mated
                // with. A cavity mated to no device pin shows no device pin name.
                drawPinText(sb, DEFAULT_PIN_X, y, ((IXCavity) p).getMatedDevicePin() == null ? "" : ((IXCavity) p).getMatedDevicePin().getAttribute("Name"), false);

                // Middle of the 10 px pin square; each net line leaves the pin from this height.
                int pinCenter = y + 5;
                if (!p.getSignals().isEmpty()) {
                    //signal text
                    for (IXSignal sig : p.getSignals()) {
                        // Each signal on a connector pin gets its own row, starting at the
                        // connector pin column. The device pin label is drawn only on the first
                        // row.
                        drawNet(sb, DEFAULT_PIN_X + 50, y, pinCenter, icd, sig.getAttribute("Name"));
                        y += PIN_SPACE;
                        connSigs++;
                    }
                } else {
                    //increment if no signal
                    y += PIN_SPACE;
                    connSigs++;
                }
            }
            // add spacing between connectors
            y += PIN_SPACE;

            //Draw connector box
            sb.append("<rect x=\"").append(DEFAULT_PIN_X + 5).append("\" y=\"").append(startRec).append("\"")
                    .append(" rx=\"5\" ry=\"5\"")
                    .append(" width=\"").append(CONN_WIDTH).append("\" height=\"").append(connSigs * PIN_SPACE + 10).append("\"")
                    .append(" style=\"fill:green;stroke:black;stroke-width:2;opacity:0.2\"/>");
        }

        // Close the SVG
        sb.append("</svg>");
        return sb.toString();
    }

    /**
     * Draws the ICD in plain pin-list mode with no platform ICD, so no pin or net is shown in red.
     */
    public String drawICD(IXICD icd) {
        return drawICD(icd, null, false);
    }

    private String drawDevice(IXDevice device, ICD icd) {
        List<IXAbstractPin> pins = new ArrayList<>(device.getPins());
        pins.sort(new AlphaNumComparator<>());
        int totalSignals = 0;
        // Counts rows the same way the drawing loop below walks them: one per conductor, or one
        // row for a pin with none. Every pin here is cast to IXDevicePin.
        for (IXAbstractPin p : pins) {
            // count the conductors on the mated cavity when there is one
            if (((IXDevicePin) p).getCavity() != null) {
                p = ((IXDevicePin) p).getCavity();
            }
            if (p.getConductors().isEmpty()) {
                totalSignals++;
            } else {
                totalSignals += p.getConductors().size();
            }
        }

        // The header, label and box are appended before any pin, so later pin elements paint over
        // the device box.
        StringBuilder sb = generateSVGHeader(totalSignals);
        //Device label
        sb.append("<text x=\"0\" y=\"90\"")
                .append(" fill=\"black\">")
                .append(device.getAttribute("Name"))
                .append("</text>");
        //Device box
        drawDeviceGraphic(totalSignals, sb, DEV_COLOR);

        int y = START_PIN_Y;

        for (IXAbstractPin p : pins) {
            //device pin graphic
            drawPinGraphic(sb, DEFAULT_PIN_X, y);
            // The label uses the device pin's own name and is checked against "Pin <name> "
            // messages before p is replaced by its cavity.
            drawPinText(sb, DEFAULT_PIN_X, y, p.getAttribute("Name"),
                    isMismatchPin(icd, p.getAttribute("Name")));

            int pinCenter = y + 5;
            // Replacing the pin with its mated cavity only after the label is drawn means the
            // label names the device pin, while the net lines come from the cavity's conductors.
            if (((IXDevicePin) p).getCavity() != null) {
                p = ((IXDevicePin) p).getCavity();
            }
            if (p.getConductors().size() > 0) {
                //signal text
                for (IXAbstractConductor cond : p.getConductors()) {
                    // Each conductor takes one row, and its name is checked against "Conductor
                    // <name> " messages to colour the line.
                    drawNet(sb, DEFAULT_PIN_X, y, pinCenter, icd, cond.getAttribute("Name"));
                    y += PIN_SPACE;
                }
            } else {
                //increment if no signal
                y += PIN_SPACE;
            }
        }

        // Close the SVG
        sb.append("</svg>");
        return sb.toString();
    }

    public String drawICD(final IXICD icd, final ICD platformICD) {
        return drawICD(icd, platformICD, false);
    }

    /**
     * Footprint mode is used only when showFootprint is set, the ICD has a library device and its
     * FootprintName attribute is non-empty. In that mode the ICD pins are grouped by the connector
     * cavities of every library footprint with that name. Otherwise the ICD pins are listed
     * directly, sorted by PinName.
     */
    public String drawICD(final IXICD icd, final ICD platformICD, final boolean showFootprint) {
        Set<? extends IXICDPin> pins = icd.getPinSignalAssociations();
        int totalSignals = 0;
        List<IXICDPin> icdPins;
        if (showFootprint && icd.getLibraryDevice() != null && (!icd.getAttribute("FootprintName").isEmpty())) {
            for (IXLibraryDeviceFootprint deviceFootprint : icd.getLibraryDevice().getDeviceFootprints()) {
                if (deviceFootprint.getAttribute("FootprintName").equals(icd.getAttribute("FootprintName"))) {
                    // Adds one row per connector detail, matching the PIN_SPACE gap the drawing
                    // loop leaves after each connector.
                    totalSignals += deviceFootprint.getConnectorDetails().size();
                    for (IXLibraryDeviceFootprintConnectorDetail connectorDetail : deviceFootprint.getConnectorDetails()) {
                        int connSigs = 0;
                        for (IXLibraryDeviceFootprintPinMapping footprintPinMapping : connectorDetail.getFootprintPinMappings()) {
                            IXLibraryDevicePin pin = (IXLibraryDevicePin) footprintPinMapping.getPin();
                            // Snapshot of the running count before this mapping, so the check
                            // below can tell whether any ICD pin matched it.
                            int pinSigs = connSigs;
                            for (IXICDPin ixicdPin : pins) {
                                if (ixicdPin.getAttribute("PinName").equals(pin.getAttribute("Name"))) {
                                    if (ixicdPin.getAssociatedSignals().isEmpty()) {
                                        connSigs++;
                                    } else {
                                        // An ICD pin with two associated signals adds two rows; a
                                        // matched pin with none adds one.
                                        connSigs += ixicdPin.getAssociatedSignals().size();
                                    }
                                }
                            }
                            // A cavity whose pin is not in the ICD still takes its row, as drawn below.
                            if (connSigs == pinSigs) {
                                connSigs++;
                            }
                        }
                        totalSignals += connSigs;
                    }
                }
            }
        } else {
            for (IXICDPin p : pins) {
                if (p.getAssociatedSignals().isEmpty()) {
                    totalSignals++;
                } else {
                    totalSignals += p.getAssociatedSignals().size();
                }
            }
        }

        // Sized from the count above. In footprint mode that count covers cavities and connector
        // gaps, not just ICD pins.
        StringBuilder sb = generateSVGHeader(totalSignals);
        //device label
        sb.append("<text x=\"0\" y=\"90\"")
                .append(" fill=\"black\">")
                .append(icd.getAttribute("Role"))
                .append("</text>");
        //device box
        drawDeviceGraphic(totalSignals, sb, ICD_COLOR);

        int y = START_PIN_Y;

        //device pins
        if (showFootprint && icd.getLibraryDevice() != null && (!icd.getAttribute("FootprintName").isEmpty())) {
            for (IXLibraryDeviceFootprint deviceFootprint : icd.getLibraryDevice().getDeviceFootprints()) {
                if (deviceFootprint.getAttribute("FootprintName").equals(icd.getAttribute("FootprintName"))) {
                    List<IXLibraryDeviceFootprintConnectorDetail> connectorDetails = new ArrayList<>(deviceFootprint.getConnectorDetails());
                    // Connector details are ordered by their "ConnectorName" attribute, and the
                    // same attribute is written as each connector's heading.
                    connectorDetails.sort(new AlphaNumComparator<>("ConnectorName"));
                    for (IXLibraryDeviceFootprintConnectorDetail connectorDetail : connectorDetails) {
                        int startRec = y - 10;
                        int connSigs = 0; //includes pins
                        //connector name
                        drawPinText(sb, DEFAULT_PIN_X + 50, startRec - CONN_NAME_PADDING,
                                connectorDetail.getAttribute("ConnectorName"), false);

                        List<IXLibraryDeviceFootprintPinMapping> footprintPinMappings = new ArrayList<>(connectorDetail.getFootprintPinMappings());
                        // Pin mappings are ordered by comparing their cavities with the
                        // alphanumeric comparator, so cavities appear in order within each
                        // connector box.
                        footprintPinMappings.sort((o1, o2) -> new AlphaNumComparator<>().compare(o1.getCavity(), o2.getCavity()));
                        for (IXLibraryDeviceFootprintPinMapping footprintPinMapping : footprintPinMappings) {
                            IXLibraryDevicePin pin = (IXLibraryDevicePin) footprintPinMapping.getPin();
                            //connector pin graphic
                            drawPinGraphic(sb, DEFAULT_PIN_X + 50, y);
                            //connector pin
                            drawPinText(sb, DEFAULT_PIN_X + 50, y, footprintPinMapping.getCavity().getAttribute("Name"), false);

                            // Remembers where this cavity's row started; if no ICD pin advances y,
                            // the check after the loop still gives the cavity one row.
                            int rowY = y;
                            for (IXICDPin ixicdPin : pins) {
                                if (ixicdPin.getAttribute("PinName").equals(pin.getAttribute("Name"))) {
                                    //device pin graphic
                                    drawPinGraphic(sb, DEFAULT_PIN_X, y);
                                    drawPinText(sb, DEFAULT_PIN_X, y, ixicdPin.getAttribute("PinName"), false);

                                    int pinCenter = y + 5;
                                    if (ixicdPin.getAssociatedSignals().size() > 0) {
                                        //signal text
                                        for (IXICDAssociatedSignal cond : ixicdPin.getAssociatedSignals()) {
                                            // In footprint mode nets start at the connector pin
                                            // column, and mismatches are judged against the
                                            // platform ICD.
                                            drawNet(sb, DEFAULT_PIN_X + 50, y, pinCenter, platformICD, cond.getAttribute("NetName"));
                                            y += PIN_SPACE;
                                            connSigs++;
                                        }
                                    } else {
                                        //increment if no signal
                                        y += PIN_SPACE;
                                        connSigs++;
                                    }
                                    // Only the first ICD pin whose PinName equals the library
                                    // pin's Name is drawn for this cavity.
                                    break;
                                }
                            }
                            // A cavity whose pin is not in the ICD still takes its row.
                            if (y == rowY) {
                                y += PIN_SPACE;
                                connSigs++;
                            }
                        }
                        // add spacing between connectors
                        y += PIN_SPACE;

                        //Draw connector box
                        sb.append("<rect x=\"").append(DEFAULT_PIN_X + 5).append("\" y=\"").append(startRec).append("\"")
                                .append(" rx=\"5\" ry=\"5\"")
                                .append(" width=\"").append(CONN_WIDTH).append("\" height=\"").append(connSigs * PIN_SPACE + 10).append("\"")
                                .append(" style=\"fill:green;stroke:black;stroke-width:2;opacity:0.2\"/>");
                    }
                }
            }

        } else {
            icdPins = new ArrayList<>(pins);
            // Sorted by PinName strings rather than by the pin objects, so pins draw in name
            // order.
            icdPins.sort((o1, o2) -> new AlphaNumComparator<>().compare(o1.getAttribute("PinName"), o2.getAttribute("PinName")));
            for (IXICDPin p : icdPins) {
                //device pin graphic
                drawPinGraphic(sb, DEFAULT_PIN_X, y);
                drawPinText(sb, DEFAULT_PIN_X, y, p.getAttribute("PinName"),
                        isMismatchPin(platformICD, p.getAttribute("PinName")));

                int pinCenter = y + 5;
                if (p.getAssociatedSignals().size() > 0) {
                    //signal text
                    for (IXICDAssociatedSignal cond : p.getAssociatedSignals()) {
                        // In pin-list mode nets start at the device pin column, since there are no
                        // connector pins.
                        drawNet(sb, DEFAULT_PIN_X, y, pinCenter, platformICD, cond.getAttribute("NetName"));
                        y += PIN_SPACE;
                    }
                } else {
                    //increment if no signal
                    y += PIN_SPACE;
                }
            }
        }

        // Close the SVG
        sb.append("</svg>");
        return sb.toString();
    }

    /**
     * Only the line's colour reflects a mismatch; the signal name text is always drawn in the
     * default fill.
     */
    private void drawNet(StringBuilder sb, int x, int y, int pinCenter, ICD icd, String signalName) {
        drawNetPath(sb, x, y, pinCenter, isMismatchSignal(icd, signalName));
        drawNetText(sb, x, y, signalName);
    }

    /**
     * The name starts 25 px right of x with its baseline at the row's top, so it sits just above
     * the net line drawn at y+5.
     */
    private void drawNetText(StringBuilder sb, int x, int y, String signal) {
        sb.append("<text x=\"").append(x + 25).append("\" y=\"").append(y)
                .append("\" style=\"\">")
                .append(signal)
                .append("</text>");
    }

    /**
     * The viewBox is 400 wide and 300 + rows * 25 tall, so six rows give "0 0 400 450". The caller
     * must close the returned builder with "</svg>".
     */
    private StringBuilder generateSVGHeader(int totalSignals) {
        return new StringBuilder("<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 400 ")
                .append(300 + totalSignals * PIN_SPACE).append("\">");
    }

    /**
     * A 10 by 10 white square whose top-left corner is (x, y); labels and net lines line up with
     * this square.
     */
    private void drawPinGraphic(StringBuilder sb, int x, int y) {
        sb.append("<rect x=\"").append(x).append("\" y=\"").append(y).append("\"")
                .append(" rx=\"1\" ry=\"1\"")
                .append(" width=\"10\" height=\"10\"")
                .append(" style=\"fill:white;stroke:black;stroke-width:1;opacity:0.9\"")
                .append(" />");
    }

    /**
     * The box starts at y=100 and is 35 + rows * 25 tall. For four rows it is 135 tall and ends at
     * 235, 10 px below the last pin square, which spans 200 to 210.
     */
    private void drawDeviceGraphic(int totalSignals, StringBuilder sb, String color) {
        sb.append("<rect x=\"0\" y=\"100\"")
                .append(" rx=\"10\" ry=\"10\" width=\"150\"")
                .append(" height=\"").append(35 + totalSignals * PIN_SPACE).append("\"")
                .append(" style=\"fill:").append(color).append(";stroke:black;stroke-width:2;opacity:0.8\"")
                .append(" />");
    }

    /**
     * Appends four lines. The first is a short stub from the pin centre to x+15. The second runs
     * at y+5 to the fixed x of 350. The last two go from (350, y) and (350, y+10) to (355, y+5),
     * forming a right-pointing arrowhead. All four share the same red or black stroke.
     */
    private void drawNetPath(StringBuilder sb, int x, int y, int pinCenter, boolean isMismatchSignal) {
        int x1 = 350, y1 = y + 5, wid = 5, skew = 10;
        sb.append("<line x1=\"").append(x + 5).append("\" y1=\"").append(pinCenter)
                .append("\" x2=\"").append(x + 15).append("\" y2=\"").append(y + 5)
                .append("\" style=\"stroke-width:2;").append(appendSignalStroke(isMismatchSignal))
                .append("\" />");
        sb.append("<line x1=\"").append(x + 15).append("\" y1=\"").append(y + 5)
                .append("\" x2=\"").append(x1).append("\" y2=\"").append(y1)
                .append("\" style=\"").append(appendSignalStroke(isMismatchSignal))
                .append("stroke-width:2\" />");
        sb.append("<line x1=\"").append(x1).append("\" y1=\"").append(y)
                .append("\" x2=\"").append(x1 + wid).append("\" y2=\"").append(y1)
                .append("\" style=\"").append(appendSignalStroke(isMismatchSignal))
                .append("stroke-width:2\" />");
        sb.append("<line x1=\"").append(x1).append("\" y1=\"").append(y + skew)
                .append("\" x2=\"").append(x1 + wid).append("\" y2=\"").append(y1)
                .append("\" style=\"").append(appendSignalStroke(isMismatchSignal))
                .append("stroke-width:2\" />");
    }

    /**
     * Returns a CSS fragment ending in a semicolon so callers can append further properties
     * directly after it.
     */
    private String appendSignalStroke(boolean isMismatchSignal) {
        if (isMismatchSignal) return "stroke:red;";
        else return "stroke:black;";
    }

    /**
     * The text is right-aligned to end 5 px left of the pin square, with its baseline at y+10,
     * level with the square's bottom edge. A mismatch adds a red fill.
     */
    private void drawPinText(StringBuilder sb, int x, int y, String pin, boolean isMismatch) {
        sb.append("<text x=\"").append(x - 5).append("\" y=\"").append(y + 10).append("\"")
                .append(" style=\"text-anchor:end;");
        if (isMismatch) {
            sb.append("fill:red;");
        }
        sb.append("\">")
                .append(pin)
                .append("</text>");
    }

    /**
     * Adds the button to the toolbar and gives it a 5 px empty border on every side.
     */
    private static void setupToolbarButton(JToolBar toolBar, JButton button) {
        toolBar.add(button);
        button.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    }

}
