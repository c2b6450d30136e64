/*
 * Builds an ICD XML document from a logic-design object and saves it as a zip. The document holds
 * the object's properties, its pins with their signals or conductors, and a project tag. If a
 * local folder is configured, the zip stays there. Otherwise it is uploaded to the REST server,
 * polled for until its UID appears, recorded on the object and opened in the browser. execute
 * drives writeICD for the selected devices, or for every device when nothing is selected. writeICD
 * stores ctx and the parsed origIcdName/origIcdRev, which getFootprintPinName and addPartNumber
 * read while the package is built, and the static uidCount hands out element ids across all calls.
 */
package quavilia.action;

import com.mentor.chs.api.IXAbstractConductor;
import com.mentor.chs.api.IXAbstractPin;
import com.mentor.chs.api.IXAbstractPinList;
import com.mentor.chs.api.IXDesign;
import com.mentor.chs.api.IXDevice;
import com.mentor.chs.api.IXLibraryDevice;
import com.mentor.chs.api.IXLibraryDeviceFootprint;
import com.mentor.chs.api.IXLibraryDeviceFootprintConnectorDetail;
import com.mentor.chs.api.IXLibraryDeviceFootprintPinMapping;
import com.mentor.chs.api.IXLibraryObject;
import com.mentor.chs.api.IXLogicDesign;
import com.mentor.chs.api.IXMulticore;
import com.mentor.chs.api.IXObject;
import com.mentor.chs.api.IXShield;
import com.mentor.chs.api.IXSignal;
import com.mentor.chs.api.IXSlot;
import com.mentor.chs.api.IXValue;
import com.mentor.chs.api.IXWriteableObject;
import com.mentor.chs.api.capture.IXFunction;
import com.mentor.chs.api.define.IXComponent;
import com.mentor.chs.api.icd.IXICD;
import com.mentor.chs.plugin.IXApplicationContext;
import com.mentor.chs.plugin.IXApplicationContextListener;
import com.mentor.chs.plugin.action.IXAction;
import com.mentor.chs.plugin.action.IXLogicAction;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import quavilia.rest.CapitalUrlProvider;
import quavilia.rest.CapitalUrlProviderFactory;
import quavilia.rest.VersionReader;

/**
 *
 * Save Device models from Capital Harness database as an e.g. ICD_1_a into the
 * database.
 */
public class QuaviLiaBulkAction implements IXLogicAction, IXApplicationContextListener {

    /**
     * HTTP status counted as success for login, logout, import and the ICD query; any other code
     * is a failure.
     */
    private static final int REST_STATUS = 200;
    /**
     * Shared, never-reset counter behind the "_N" ids of pins, signals and project tags. Because
     * it starts at 10 and only increases, its ids never equal the fixed "_1" and "_2" written by
     * the header and usage definition.
     */
    private static int uidCount = 10;

    /**
     * Set at the start of writeICD and read during packaging by getFootprintPinName and
     * addPartNumber, so those helpers depend on writeICD having run first.
     */
    private IXApplicationContext ctx = null;

    /**
     * Fallback major version kept when VersionReader fails; it picks the URL provider, the query
     * method and the browser URL form, with 2512 and above using UIDs.
     */
    private int currentCapitalVersion = 2408;

    /**
     * These are assigned only when the component carries a parseable "ASSOCIATED ICD(S)" value.
     * Otherwise they are null; each writeICD call resets them. getFootprintPinName reads them to
     * find the existing ICD.
     */
    private String origIcdName;
    private String origIcdRev;

    /**
     * Text returned by getDescription; setApplicationContext replaces it when devices are
     * selected.
     */
    String description = "Save design devices to ICDs – New/Merge";

    /**
     * Saves one design object as an ICD package, either to a local folder or uploaded to the REST
     * server and then opened in the browser. It returns false for a null component, a packaging
     * failure, a failed login or a failed upload.
     */
    public boolean writeICD(IXApplicationContext ixApplicationContext, IXWriteableObject component, boolean asRevision, String mergeFlag, boolean footprintPinNames) {
        // Stored before anything else because helpers reached from createICDPackage read ctx
        // instead of taking the context as a parameter.
        this.ctx = ixApplicationContext;
        if (component == null) {
            ixApplicationContext.getOutputWindow().println("Save ICD", "Error saving ICD because a null component was found.");
            return false;
        }

        // Its retrieve methods supply the credentials, host, port, HTTP prefix and optional local
        // output folder used below.
        LoginAction loginCredentials = new LoginAction();

        try {
            // On failure the stack trace is printed and the previous value stays, initially 2408
            // or the last successful read.
            currentCapitalVersion = VersionReader.getCapitalMajorVersion(ixApplicationContext.getApplicationRoot());
        } catch (Exception e) {
            e.printStackTrace();
        }

        CapitalUrlProvider urlProvider = CapitalUrlProviderFactory.getProvider(
            currentCapitalVersion,
            loginCredentials.retrieveHTTPPrefix(),
            loginCredentials.retrieveHostName(),
            loginCredentials.retrievePort()
        );
        // Defaults used when the object has no usable "ASSOCIATED ICD(S)" value: its Name
        // attribute and revision "a".
        String icdName = component.getAttribute("Name");
        String icdRev = "a";

        String origIcd = component.getProperty("ASSOCIATED ICD(S)");
        String finalIcdUidForBrowser = component.getID();


        origIcdName = null;
        origIcdRev = null;
        // The value is read as "name:rev" split at the first colon, and indexOf >= 1 requires at
        // least one character before it. For example "PUMP:b" gives name PUMP and revision b, or
        // "b.1" when asRevision is set. "A:b:c" gives revision "b:c", while ":b" or a value
        // without a colon is ignored.
        if (origIcd != null && origIcd.indexOf(":") >= 1) {
            origIcdName = origIcd.substring(0, origIcd.indexOf(":"));
            origIcdRev = origIcd.substring(origIcd.indexOf(":") + 1);
            icdName = origIcdName;
            icdRev = origIcdRev;
            if (asRevision) {
                icdRev = icdRev + ".1";
            }
        }

        File zipFilePath = null;
        try {
            // The package is built before any login, so a run with a local folder never contacts
            // the server.
            zipFilePath = createICDPackage(ixApplicationContext, component, loginCredentials, icdName, icdRev, footprintPinNames);

            // A non-empty local folder ends the save here with the zip left in that folder; an
            // empty one means the zip is a temp file to upload.
            if (!(loginCredentials.retrieveLocalFileLocation().isEmpty())) {
                ixApplicationContext.getOutputWindow().println("Save ICD", "ICD Package generated at " + zipFilePath);
                ixApplicationContext.getOutputWindow().println("Save ICD", "Please login to Capital Device Modeler and import the package then refresh the browser tab to see the new ICD");
                return true;
            }
        } catch (Exception e) {
            ixApplicationContext.getOutputWindow().println("Save ICD", "Unable to generate ICD File at location " + loginCredentials.retrieveLocalFileLocation());
            ixApplicationContext.getOutputWindow().println("Save ICD", e.getMessage());
            return false;
        }

        HttpClient client = new HttpClient();

        try {
            // The same client is used for login and import so the login session carries over to
            // the upload request.
            if (loginToRestServer(client, loginCredentials, urlProvider)) {
                String uriString = urlProvider.getImportICDUrl();

                PostMethod importICD = new PostMethod(uriString);

                //Checking if ICD with same name and revision exists
                Set<? extends IXICD> icds = ixApplicationContext.getICDsByNameAndRevision(icdName, icdRev);
                // With no ICD of this name and revision found, mergeFlag is forced to "true"
                // whatever the caller passed.
                if (icds.isEmpty()) {
                    mergeFlag = "true";
                }
                // The multipart body carries the zip as part "file" and the flag as part
                // "mergeFlag".
                Part[] parts = {new FilePart("file", zipFilePath, "multipart/form-data", "UTF-8"), new StringPart("mergeFlag", mergeFlag)};
                importICD.setRequestEntity(new MultipartRequestEntity(parts, importICD.getParams()));
                final int status = client.executeMethod(importICD);
                // A non-200 import prints URL, file and response to the console and throws; the
                // outer catch reports the message and returns false.
                if (status != REST_STATUS) {
                    System.out.println("Failed to import the zip file");
                    System.out.println(uriString);
                    System.out.println(zipFilePath.getAbsolutePath());
                    System.out.println(importICD.getResponseBodyAsString());
                    throw new IOException("Unable to Save/Update the Device Model, please check the log for details");
                }
                try {
                    // The server is polled because the UID is needed for 2512+ browser URLs; a
                    // null result after all attempts is turned into an IOException.
                    finalIcdUidForBrowser = findIcdUidAfterImport(icdName, icdRev, client, loginCredentials, urlProvider, currentCapitalVersion);
                    if (finalIcdUidForBrowser == null) {
                        ixApplicationContext.getOutputWindow().println("Save ICD", "Failed to retrieve UID for newly imported ICD after multiple attempts.");
                        throw new IOException("Could not retrieve UID for newly imported ICD after multiple attempts.");
                    }
                } catch (InterruptedException ie) {
                    // The interrupt flag is restored before wrapping, so callers can still see the
                    // thread was interrupted.
                    Thread.currentThread().interrupt();
                    throw new IOException("ICD UID retrieval interrupted", ie);
                }
                // Written only after a successful import and UID lookup, so the next save of this
                // object reuses this name and revision.
                component.getAttributeSetter().addProperty("ASSOCIATED ICD(S)", icdName + ":" + icdRev);

                String browserUrl;
                // Version 2512 and above open the ICD by UID; older versions open it by name and
                // revision.
                if (currentCapitalVersion >= 2512) {
                    if (finalIcdUidForBrowser == null || finalIcdUidForBrowser.isEmpty()) {
                        throw new IllegalStateException("Cannot open ICD in browser for 2512+; UID not available.");
                    }
                    browserUrl = urlProvider.getOpenICDUrl(null, null, finalIcdUidForBrowser);
                } else {
                    browserUrl = urlProvider.getOpenICDUrl(icdName, icdRev, null);
                }
                Desktop.getDesktop().browse(new URI(browserUrl));
                // Queued on the Swing event thread so the ICD browser tab action runs after this
                // method returns.
                SwingUtilities.invokeLater(() -> ixApplicationContext.invokeAction("plugin:Java//quavilia.tab.ICDBrowserTab",
                        new ActionEvent(this, 0, "")));
                return true;
            } else {
                ixApplicationContext.getOutputWindow().println("Save ICD", "Failed to log-in to Capital Device Modeler");
                System.out.println("Failed to log-in to Capital Device Modeler");
                return false;
            }
        } catch (Exception e) {
            // Any failure here, including a browser or URI error after a successful import and
            // property update, is reported and turns into false.
            ixApplicationContext.getOutputWindow().println("Save ICD", e.getMessage());
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Appends, in order: the header, the object's properties, its remaining attributes, and the
     * usage definition with pins filled by object type. Then come the project tag and the footer,
     * and the result is zipped under "<name>_<rev>".
     */
    private File createICDPackage(IXApplicationContext ixApplicationContext, IXWriteableObject component, LoginAction loginCredentials,
                                  String icdName, String icdRev, boolean footprintPinNames) throws Exception {
        StringBuilder xml = new StringBuilder();

        xml.append(createICDHeader(component, icdName, icdRev));

        for (IXValue property : component.getProperties()) {
            // The association property is left out of the package; it holds the "name:rev" link
            // that writeICD reads and rewrites.
            if (!property.getName().equals("ASSOCIATED ICD(S)")) {
                xml.append(addICDProperty(property.getName(), property.getValue()));
            }
        }

        for (IXValue attribute : component.getAttributes()) {
            // Name, PartNumber and OptionExpression are skipped here because the header writes
            // them as element attributes; Role is also left out.
            if (!attribute.getName().equals("Name") && !attribute.getName().equals("PartNumber") &&
                    !attribute.getName().equals("OptionExpression") && !attribute.getName().equals("Role")) {
                xml.append(addICDProperty(attribute.getName(), attribute.getValue()));
            }
        }

        xml.append(addICDUsageHead());

        // The first matching type wins; an object of none of these types yields an empty usage
        // definition.
        if (component instanceof IXComponent) {
            createFromComponent(ixApplicationContext, (IXComponent) component, xml, footprintPinNames);
        } else if (component instanceof IXFunction) {
            createFromFunction((IXFunction) component, xml);
        } else if (component instanceof IXSlot) {
            createFromSlot((IXSlot) component, xml);
        } else if (component instanceof IXDevice) {
            createFromDevice((IXDevice) component, xml, footprintPinNames);
        }

        xml.append(closeUsageDef());

        // Tags the ICD with the current project's Name.
        xml.append(addApplicability(ixApplicationContext.getCurrentProject().getAttribute("Name")));

        xml.append(createICDFooter());

        return createZipFile(icdName + "_" + icdRev, xml.toString(), loginCredentials);
    }

    /**
     * Runs only on a logic design and always returns true. Each device is saved with asRevision
     * false, merge flag "true" and plain pin names. A failed device is logged and the loop moves
     * on to the next one.
     */
    @Override
    public boolean execute(IXApplicationContext ixApplicationContext) {

        // Fixed at false, so this action always names pins through getMappedPinName, which falls
        // back to the pin Name for devices.
        boolean footprintPinNames = false;

        IXDesign design = ixApplicationContext.getCurrentDesign();
        if (design instanceof IXLogicDesign) {

            // With no selected devices, every device in the design's connectivity is saved;
            // otherwise only the selected ones are.
            if (ixApplicationContext.getSelectedObjects(IXDevice.class).isEmpty()) {
                for (IXDevice device : design.getConnectivity().getDevices()) {
                    ixApplicationContext.getOutputWindow().println("Save ICD", "--- Saving ICD for Device: " + device.getAttribute("Name") + " ---");
                    boolean status = writeICD(ixApplicationContext, device, false, "true", footprintPinNames);
                    if (!status) {
                        ixApplicationContext.getOutputWindow().println("Save ICD", "--- Failed to save ICD for Device: " + device.getAttribute("Name") + " ---");
                    }
                }

            } else {

                for (IXDevice device : ixApplicationContext.getSelectedObjects(IXDevice.class)) {
                    ixApplicationContext.getOutputWindow().println("Save ICD", "--- Saving ICD for Device: " + device.getAttribute("Name") + " ---");
                    boolean status = writeICD(ixApplicationContext, device, false, "true", footprintPinNames);
                    if (!status) {
                        ixApplicationContext.getOutputWindow().println("Save ICD", "--- Failed to save ICD for Device: " + device.getAttribute("Name") + " ---");
                    }
                }

            }
        }

        return true;
    }

    private void createFromDevice(IXDevice device, StringBuilder xml, boolean footprintPinNames) {
        createFromPinList(device, xml, footprintPinNames);
    }

    /**
     * Walks each device in the slot and each of its pins, writing the pin's signals rather than
     * its conductors; pin names are the plain Name attribute.
     */
    private void createFromSlot(IXSlot slot, StringBuilder xml) {
        for (IXDevice device : slot.getDevices()) {
            for (IXAbstractPin pin : device.getPins()) {
                xml.append(addPinHead(pin, pin.getAttribute("Name")));
                appendAttributesAndProperties(xml, pin);

                for (IXSignal signal : pin.getSignals()) {
                    // isshield is true only when the signal is an IXShield; signals get an empty
                    // signalgrouppath since they are not conductors.
                    xml.append(addSignalHead(signal, signal instanceof IXShield));
                    appendAttributesAndProperties(xml, signal);
                    xml.append(addSignalFooter());
                }
                xml.append(addPinFooter());
            }
        }
    }

    // Builds the multicore path of a conductor, innermost first, e.g. "MC1(shielded)/MC2(...)"
    private static String generateMCString(IXMulticore mc, String value) {
        // Recurses through parent multicores, appending each outer one after a "/". For example, a
        // conductor in MC1 with SheathType "Sheath", nested in MC2 with "Braid", gives
        // "MC1(shielded)/MC2(braid)". A null multicore returns value unchanged, which is "" for
        // the first call.
        if (mc != null) {
            // Lower-cased with Locale.ROOT so the text does not depend on the default locale.
            String type = mc.getAttribute("SheathType").toLowerCase(Locale.ROOT);
            if (type.equalsIgnoreCase("sheath"))
                type = "shielded";
            String mcName = mc.getAttribute("Name");

            if (!value.isEmpty())
                value = value + "/";
            value = value + mcName + "(" + type + ")";

            if (mc.getParentMulticore() != null) {
                value = generateMCString(mc.getParentMulticore(), value);
            }
        }
        return value;
    }

    private void createFromComponentPinList(IXAbstractPinList pinList, StringBuilder xml,
                                            IXComponent component, boolean footprintPinNames) {
        // Each pin becomes one pinsignalassociation holding one icdassociatedsignal per conductor;
        // the pin name comes from the footprint when footprintPinNames is set, otherwise from the
        // component mapping.
        for (IXAbstractPin pin : pinList.getPins()) {
            if (footprintPinNames) {
                xml.append(addPinHead(pin, getFootprintPinName(pin)));
            } else {
                xml.append(addPinHead(pin, getMappedPinName(pin, component)));
            }
            appendAttributesAndProperties(xml, pin);
            for (IXAbstractConductor conductor : pin.getConductors()) {
                xml.append(addSignalHead(conductor, conductor instanceof IXShield));
                appendAttributesAndProperties(xml, conductor);
                xml.append(addSignalFooter());
            }
            xml.append(addPinFooter());
        }
    }

    // There may be multiple mapping properties on a single connector pin - and
    // these just look like [CAPNAL] [04] Mapping: in the CDM GUI prop queue
    private String getMappedPinName(IXAbstractPin pin, IXComponent component) {
        // Returns the value of the first property whose name starts with "[CAPNAL] [04]" and
        // contains the pin name in double quotes. For pin A1, a property named [CAPNAL] [04]
        // Mapping "A1" with value J1-3 gives "J1-3". The quotes keep pin "1" from matching "11". A
        // null component, as in the device and function paths, goes straight to the pin Name.
        if (component != null) {
            for (com.mentor.chs.api.IXValue property : component.getProperties()) {
                if (property.getName().startsWith("[CAPNAL] [04]")
                        && property.getName().contains("\"" + pin.getAttribute("Name") + "\"")) {
                    return property.getValue();
                }
            }
        }
        return pin.getAttribute("Name");

    }

    // The pin name is connector name and cavity name joined by "-"
    private String getFootprintPinName(IXAbstractPin pin) {
        IXICD icd = null;

        // Takes the first ICD returned for the name and revision parsed in the current writeICD
        // call, so the result depends on that call's "ASSOCIATED ICD(S)" value.
        for (IXICD icdObj : ctx.getICDsByNameAndRevision(origIcdName, origIcdRev)) {
            icd = icdObj;
            break;
        }

        // Without an ICD or a library device behind it, the plain pin Name is used.
        if (icd != null && icd.getLibraryDevice() != null) {
            Set<IXLibraryDeviceFootprintConnectorDetail> footprints = getFootprints(icd.getLibraryDevice());

            for (IXLibraryDeviceFootprintConnectorDetail fp : footprints) {
                if (fp != null) {
                    for (IXLibraryDeviceFootprintPinMapping footprintPinMapping : fp.getFootprintPinMappings()) {
                        // Pin names are compared case-insensitively and the first mapping found
                        // wins; connector "J1" with cavity "3" yields "J1-3".
                        if (footprintPinMapping.getPin().getAttribute("Name")
                                .equalsIgnoreCase(pin.getAttribute("Name"))) {
                            return footprintPinMapping.getAttribute("ConnectorName") + "-"
                                    + footprintPinMapping.getCavity().getAttribute("Name");
                        }
                    }
                }
            }
        }
        return pin.getAttribute("Name");
    }

    private Set<IXLibraryDeviceFootprintConnectorDetail> getFootprints(IXLibraryDevice libDev) {
        // Only the connector details of the first footprint are collected; the break ends the loop
        // after one pass, so any further footprints are ignored.
        Set<IXLibraryDeviceFootprintConnectorDetail> footprints = new HashSet<>();
        if (libDev != null) {
            for (IXLibraryDeviceFootprint fp : libDev.getDeviceFootprints()) {
                for (IXLibraryDeviceFootprintConnectorDetail connectorDetail : fp.getConnectorDetails()) {
                    footprints.add(connectorDetail);
                }

                break;
            }
        }
        return footprints;
    }

    private void createFromPinList(IXAbstractPinList pinList, StringBuilder xml, boolean footprintPinNames) {
        // A null component makes getMappedPinName fall back to each pin's Name.
        createFromComponentPinList(pinList, xml, null, footprintPinNames);
    }

    private void appendAttributesAndProperties(StringBuilder xml, IXObject object) {
        // Every property is written, but Name and OptionExpression are left out of the attributes
        // because the element head already carries the name and optionexpression.
        for (com.mentor.chs.api.IXValue property : object.getProperties()) {
            xml.append(addICDProperty(property.getName(), property.getValue()));
        }
        for (com.mentor.chs.api.IXValue attribute : object.getAttributes()) {
            if (!attribute.getName().equals("Name") && !attribute.getName().equals("OptionExpression")) {
                xml.append(addICDProperty(attribute.getName(), attribute.getValue()));
            }
        }
    }

    private void createFromFunction(IXFunction function, StringBuilder xml) {
        // Functions never use footprint pin names, whatever the caller chose.
        createFromPinList(function, xml, false);
    }

    private void createFromComponent(IXApplicationContext ixApplicationContext, IXComponent component,
                                     StringBuilder xml, boolean footprintPinNames) {

        // Uses the pins of the first design device whose Name matches the component's,
        // case-insensitively, together with the component's mapping properties; with no match, no
        // pins are written.
        for (IXDevice device : ixApplicationContext.getCurrentDesign().getConnectivity().getDevices()) {
            if (device.getAttribute("Name").equalsIgnoreCase(component.getAttribute("Name"))) {
                createFromComponentPinList(device, xml, component, footprintPinNames);
                break;
            }
        }
    }

    @SuppressWarnings("unused")
    private static boolean logOutFromRestServer(HttpClient client, CapitalUrlProvider urlProvider) throws IOException {
        PostMethod logout = new PostMethod(urlProvider.getLogoutUrl());
        try {
            int status = client.executeMethod(logout);
            return status == REST_STATUS;
        } finally {
            logout.releaseConnection();
        }
    }


    private static boolean loginToRestServer(HttpClient client, LoginAction credentials, CapitalUrlProvider urlProvider) throws IOException {
        // Posts a form with username, password and the apps value; success is judged only by a 200
        // status. It is called by writeICD and again on every polling attempt.
        PostMethod login = new PostMethod(urlProvider.getLoginUrl());
        login.setParameter("username", credentials.retrieveUserName());
        login.setParameter("password", credentials.retrievePassword());
        login.setParameter("apps", "Capital Device Modeler");
        return client.executeMethod(login) == REST_STATUS;
    }

    private File createZipFile(String name, String xml, LoginAction credentials) throws Exception {

        File zipFile;
        // With a local folder the file is "<folder>/<name>_<rev>_ICD.zip", such as PUMP_a_ICD.zip,
        // and an existing file of that name is overwritten. Otherwise a temp file "icd…zip" is
        // created.
        if (!credentials.retrieveLocalFileLocation().isEmpty())
            zipFile = new File(credentials.retrieveLocalFileLocation() + File.separator + name + "_ICD.zip");
        else
            zipFile = File.createTempFile("icd", ".zip");

        // The zip holds a single entry "icd.xml" with the XML encoded as UTF-8; try-with-resources
        // closes the stream on both paths.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            ZipEntry e = new ZipEntry("icd.xml");
            out.putNextEntry(e);
            byte[] data = xml.getBytes(StandardCharsets.UTF_8);
            out.write(data, 0, data.length);
            out.closeEntry();
            out.flush();
        } catch (Exception e) {
            // A package that could not be written is no package: the caller reports the failure.
            e.printStackTrace();
            throw e;
        }
        return zipFile;
    }


    // Various XML string building methods
    private static String addSignalHead(IXObject signal, boolean isShield) {
        // Stays empty for non-conductor signals, giving an empty signalgrouppath.
        String mcName = "";
        if (signal instanceof IXAbstractConductor) {
            mcName = generateMCString(((IXAbstractConductor) signal).getMulticore(), "");
        }
        // Each call consumes one uidCount id; the name and multicore path are XML-escaped.
        StringBuilder xml = new StringBuilder("<icdassociatedsignal id=\"_" +
            uidCount++ +
            "\" netname=\"" +
            StringEscapeUtils.escapeXml10(signal.getAttribute("Name")) +
            "\" isshield=\"" +
            isShield +
            "\" signalgrouppath=\"" + StringEscapeUtils.escapeXml10(mcName) + "\"");
        addOptionExpression(signal, xml);
        xml.append(">\n");
        return xml.toString();
    }

    private String addSignalFooter() {
        return "</icdassociatedsignal>\n";
    }

    private static String addPinHead(IXAbstractPin pin, String name) {
        // Each pin element consumes one uidCount id; the supplied name, which may be mapped or
        // footprint-based, is escaped.
        StringBuilder xml = new StringBuilder("<pinsignalassociation id=\"_" +
            uidCount++ +
            "\" pinname=\"" +
            StringEscapeUtils.escapeXml10(name) +
            "\"");
        addOptionExpression(pin, xml);
        xml.append(">\n");
        return xml.toString();
    }

    private static void addOptionExpression(IXObject component, StringBuilder xml) {
        // The attribute is written only when OptionExpression is non-null.
        if (component.getAttribute("OptionExpression") != null) {
            // The expression is escaped so that it stays valid inside the attribute.
            xml.append(" optionexpression=\"").append(StringEscapeUtils.escapeXml10(component.getAttribute("OptionExpression"))).append("\"");
        }
    }

    private void addPartNumber(IXObject component, StringBuilder xml) {
        // Written only when PartNumber is non-null, with partrevision taken from the PartRevision
        // attribute; it reads ctx, so writeICD must have set it.
        if (component.getAttribute("PartNumber") != null) {

            xml.append(" partnumber=\"").append(StringEscapeUtils.escapeXml10(component.getAttribute("PartNumber"))).append("\"");
            xml.append(" partrevision=\"").append(StringEscapeUtils.escapeXml10(component.getAttribute("PartRevision"))).append("\"");

            // The footprint is only written when the library device has exactly one.
            IXLibraryObject device = ctx.getLibrary().getLibraryObject(component.getAttribute("PartNumber"));

            if (device != null && ((IXLibraryDevice) device).getDeviceFootprints().size() == 1)
                xml.append(" footprintname=\"")
                    .append(StringEscapeUtils.escapeXml10(((IXLibraryDevice) device).getDeviceFootprints().iterator()
                        .next()
                        .getAttribute("FootprintName")))
                    .append("\"");

        }
    }

    private String addPinFooter() {
        return "</pinsignalassociation>\n";
    }

    private static String addICDUsageHead() {
        // Fixed id "_2"; closeUsageDef closes this element after the pins are appended.
        return "    <icdusagedefinition id=\"_2\">\n";
    }

    private static String addICDProperty(String name, String value) {
        // Unlike the other builders, this does not XML-escape; it only removes double quotes and
        // turns "&" into "_". So name Size "L" with value A&B becomes name Size L and val A_B, and
        // other characters pass through unchanged.
        return "<property name=\"" +
            name.replace("\"", "").replace("&", "_") +
            "\" propertyuserdefined=\"true\" val=\"" +
            value.replace("\"", "").replace("&", "_") +
            "\" type=\"String\" stability=\"editable\"/>";
    }

    private String createICDHeader(IXObject component, String name, String revision) {
        // Opens icdlist and icd with fixed id "_1", release level Draft and fixed time fields;
        // name, revision and the object's Name are escaped. The part-number and option-expression
        // attributes are appended before the closing ">".
        StringBuilder xml = new StringBuilder(
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<icdlist xmlns=\"http://www.mentor.com/harness/Schema/bridgesicds\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n"
                +
                "<icd id=\"_1\" name=\"" +
                StringEscapeUtils.escapeXml10(name) +
                "\" createdtime=\"1\" customerpartnumber=\"\" description=\"\"  librarydeviceref=\"\" modifiedtime=\"1\" percentcomplete=\"\" releaselevelref=\"_1\" revision=\"" +
                StringEscapeUtils.escapeXml10(revision) +
                "\" deviceotiname=\"" +
                StringEscapeUtils.escapeXml10(component.getAttribute("Name")) +
                "\" supplierpartnumber=\"\" symbolref=\"\" typecode=\"\" useraccountref=\"\" modified=\"3\" baseid=\"_1\" releaselevel=\"Draft\"");
        addPartNumber(component, xml);

        addOptionExpression(component, xml);
        xml.append(">\n");
        return xml.toString();
    }

    private static String addApplicability(String name) {
        // Project tag carrying the next uidCount id.
        return "    <icdtag id=\"_" + uidCount++ + "\" name=\"" + StringEscapeUtils.escapeXml10(name) +
            "\" type=\"Project\"/>\n";
    }

    private static String closeUsageDef() {
        return " </icdusagedefinition>\n";
    }

    private static String createICDFooter() {
        // Closes the icd and icdlist elements opened by createICDHeader.
        return "  </icd>\n" +
            "</icdlist>";
    }

    private String findIcdUidAfterImport(String icdName, String icdRev, HttpClient client,
                                        LoginAction loginCredentials, CapitalUrlProvider urlProvider,
                                        int currentCapitalVersion) throws IOException, InterruptedException {
        // Up to 15 attempts with 1000 ms between them, which is at most 14 sleeps, or about 14
        // seconds of waiting.
        final int MAX_RETRIES = 15;
        final long RETRY_DELAY_MS = 1000;

        System.out.println("Attempting to find ICD UID for '" + icdName + ":" + icdRev + "'...");

        // Each attempt builds a fresh request and logs in again before querying.
        for (int attempt = 0; attempt < MAX_RETRIES; attempt++) {
            String queryUrl = urlProvider.getICDQueryUrl(icdName, icdRev);
            @SuppressWarnings("deprecation")
            HttpMethodBase method;
            // Values are URL-encoded as UTF-8, so name "PUMP X" with revision "a" becomes
            // "name=PUMP+X&revision=a"; only the POST body uses this string.
            String criteriaString = "name=" + encodeValue(icdName) + "&revision=" + encodeValue(icdRev);

            if (currentCapitalVersion >= 2512) { // 2512+ uses POST
                PostMethod postMethod = new PostMethod(queryUrl);
                // The body is a JSON object whose "criteria" field holds the encoded string.
                String jsonBody = "{\"criteria\":\"" + criteriaString + "\"}";
                StringRequestEntity requestEntity = new StringRequestEntity(jsonBody, "application/json", "UTF-8");
                postMethod.setRequestEntity(requestEntity);
                method = postMethod;
                System.out.println("Using POST query: " + queryUrl + " with body: " + jsonBody);
            } else { // older versions use GET
                method = new GetMethod(queryUrl);
                System.out.println("Using GET query: " + queryUrl);
            }

            try {
                // On a failed login it waits unless this is the last attempt; continue skips the
                // second sleep below, so there is still one delay per attempt.
                if (!loginToRestServer(client, loginCredentials, urlProvider)) {
                    System.err.println("Attempt " + (attempt + 1) + ": Failed to re-login for ICD query. Retrying...");
                    if (attempt < MAX_RETRIES - 1) Thread.sleep(RETRY_DELAY_MS);
                    continue;
                }

                int statusCode = client.executeMethod(method);


                if (statusCode == REST_STATUS) {
                    String responseBody = method.getResponseBodyAsString();
                    try {
                        // The response must be a JSON array; a parse error is logged and the
                        // attempt counts as a miss.
                        JSONArray jsonArray = new JSONArray(responseBody);

                        for (int j = 0; j < jsonArray.length(); j++) {
                            JSONObject icdJson = jsonArray.getJSONObject(j);
                            if (icdJson.has("metadata") && !icdJson.isNull("metadata")) {
                                JSONObject metadata = icdJson.getJSONObject("metadata");
                                if (metadata.has("link") && !metadata.isNull("link")) {
                                    String link = metadata.getString("link");
                                    if (link.startsWith("/icds/")) {
                                        // The UID is the last path segment of a link starting with
                                        // "/icds/", so "/icds/abc123" gives "abc123".
                                        String extractedUid = link.substring(link.lastIndexOf('/') + 1);

                                        // Verify name and revision from attributes
                                        if (icdJson.has("attributes") && !icdJson.isNull("attributes")) {
                                            JSONObject attributes = icdJson.getJSONObject("attributes");
                                            // The entry is accepted only when its attributes match
                                            // name and revision exactly and case-sensitively; the
                                            // first such entry ends the search.
                                            if (attributes.has("name") && attributes.has("revision") &&
                                                    attributes.getString("name").equals(icdName) &&
                                                    attributes.getString("revision").equals(icdRev)) {
                                                System.out.println("Found ICD UID after " + (attempt + 1) + " attempts: " + extractedUid);
                                                return extractedUid;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        System.out.println("Attempt " + (attempt + 1) + ": ICD not found in query results yet.");

                    } catch (JSONException e) {
                        System.err.println("Attempt " + (attempt + 1) + ": Failed to parse ICD query response: " + e.getMessage());
                        System.err.println("Response body: " + responseBody);
                    }
                } else {
                    System.err.println("Attempt " + (attempt + 1) + ": ICD query failed with status: " + statusCode + ", response: " + method.getResponseBodyAsString());
                }
            } finally {
                // Runs for every attempt, including the failed-login continue, so each request's
                // connection is released.
                method.releaseConnection();
            }

            // No wait after the final attempt; the loop ends and null is returned.
            if (attempt < MAX_RETRIES - 1) {
                Thread.sleep(RETRY_DELAY_MS);
            }
        }
        System.err.println("Failed to find ICD UID for '" + icdName + ":" + icdRev + "' after " + MAX_RETRIES + " attempts.");
        return null;
    }

    // URL-encodes a query value as UTF-8
    private String encodeValue(String value) {
        try {
            return URLEncoder.encode(value, StandardCharsets.UTF_8.toString());
        } catch (UnsupportedEncodingException ex) {
            // Every Java platform must support UTF-8, and the checked exception is wrapped as
            // unchecked.
            throw new RuntimeException("URL encoding failed", ex);
        }
    }

    public boolean isAvailable(IXApplicationContext ixApplicationContext) {
        // Available only while a logic design is open, matching the check in execute.
        return ixApplicationContext.getCurrentDesign() != null &&
            (ixApplicationContext.getCurrentDesign() instanceof IXLogicDesign);
    }

    @Override
    public IXAction.Trigger[] getTriggers() {
        // Offers the action under every trigger type.
        return IXAction.Trigger.values();
    }

    @Override
    public Icon getSmallIcon() {
        return null;
    }

    public Integer getMnemonicKey() {
        return null;
    }

    public String getLongDescription() {
        return null;
    }

    public boolean isReadOnly() {
        return false;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getName() {
        return "Bulk Save ICD New/Merge";
    }

    public String getVersion() {
        return "1.41";
    }

    public void setApplicationContext(IXApplicationContext context) {
        // A non-empty selection rewrites the description with the count; an empty selection leaves
        // the current text as it is.
        int count = context.getSelectedObjects(IXDevice.class).size();
        if (count > 0) {
            description = "Save " + count + " selected devices to ICDs – Overwrite";
        }
    }

}
