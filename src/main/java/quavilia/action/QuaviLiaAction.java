/*
 * Builds an interface-control-document (ICD) XML file from the one selected component, function,
 * slot or device, zips it, and either leaves the zip in a configured local folder or uploads it to
 * a REST server. writeICD drives the flow: it picks the selection by design type, takes the name
 * and revision from the "ASSOCIATED ICD(S)" property, and builds the package through
 * createICDPackage. It then logs in, posts a multipart import, polls for the new ICD's UID, writes
 * the association back and opens the ICD in the browser, logging out in a finally block. The XML
 * is built by string helpers that share the static uidCount counter for element ids. writeICD sets
 * ctx, origIcdName and origIcdRev, which later helpers read, so those helpers only work during a
 * writeICD call.
 */
package quavilia.action;

import com.mentor.chs.api.IXAbstractConductor;
import com.mentor.chs.api.IXAbstractPin;
import com.mentor.chs.api.IXAbstractPinList;
import com.mentor.chs.api.IXDevice;
import com.mentor.chs.api.IXIntegratorDesign;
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
import com.mentor.chs.api.capture.IXFunctionDesign;
import com.mentor.chs.api.define.IXComponent;
import com.mentor.chs.api.define.IXPlatformArchitectureDesign;
import com.mentor.chs.api.icd.IXICD;
import com.mentor.chs.plugin.IXApplicationContext;
import com.mentor.chs.plugin.action.IXAction;
import com.mentor.chs.plugin.action.IXIntegratorAction;
import com.mentor.chs.plugin.action.IXLogicAction;
import com.mentor.chs.plugin.action.capture.IXFunctionDesignAction;
import com.mentor.chs.plugin.action.define.IXPlatformArchitectureDesignAction;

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
 * Registered as an action for four design kinds; isAvailable enables it when exactly one object of
 * a handled type is selected.
 */
public class QuaviLiaAction implements IXPlatformArchitectureDesignAction, IXFunctionDesignAction, IXIntegratorAction, IXLogicAction {

	/**
	 * The only HTTP status counted as success for login, logout, import and query calls; any other
	 * code is a failure.
	 */
	private static final int REST_STATUS = 200;

	/**
	 * Static, so element ids keep rising across every package built in this JVM and are never
	 * reset. The header and usage head write _1 and _2 literally, and the counter starts at 10, so
	 * the first pin gets _10, its first signal _11, and so on.
	 */
	private static int uidCount = 10;
	/**
	 * Set at the start of each writeICD call; getFootprintPinName and addPartNumber read it, so
	 * they depend on writeICD having run first.
	 */
	private IXApplicationContext ctx = null;
	/**
	 * Used when VersionReader throws, otherwise replaced on each call; it decides the URL scheme
	 * and query method, with 2512 as the threshold tested below.
	 */
	private int currentCapitalVersion = 2408;

	/**
	 * Name and revision parsed from the object's existing association, or null when it has none;
	 * getFootprintPinName looks up the ICD by them.
	 */
	private String origIcdName;
	private String origIcdRev;

	/**
	 * Returns true when the package was written locally or imported and opened, and false after
	 * any reported failure. asRevision appends ".1" to an existing revision, mergeFlag is sent
	 * with the import, and footprintPinNames switches pin names to connector-cavity form.
	 */
	public boolean writeICD(IXApplicationContext ixApplicationContext, boolean asRevision, String mergeFlag, boolean footprintPinNames) {
		ctx = ixApplicationContext;
		IXWriteableObject component = null;

		// The design type decides which selected object type is saved, and only the first selected
		// object of that type is used.
		if (ixApplicationContext.getCurrentDesign() instanceof IXPlatformArchitectureDesign) {
			component = (IXWriteableObject) ixApplicationContext.getSelectedObjects(IXComponent.class).stream().findFirst().orElse(null);
		} else if (ixApplicationContext.getCurrentDesign() instanceof IXFunctionDesign)  {
			component = (IXWriteableObject) ixApplicationContext.getSelectedObjects(IXFunction.class).stream().findFirst().orElse(null);
		} else if (ixApplicationContext.getCurrentDesign() instanceof IXIntegratorDesign)  {
			component = (IXWriteableObject) ixApplicationContext.getSelectedObjects(IXSlot.class).stream().findFirst().orElse(null);
		} else if (ixApplicationContext.getCurrentDesign() instanceof IXLogicDesign)  {
			component = (IXWriteableObject) ixApplicationContext.getSelectedObjects(IXDevice.class).stream().findFirst().orElse(null);
		}

		// Null when the current design is none of the four handled types, or when nothing of the
		// type it saves is selected.
		if (component == null) {
			ixApplicationContext.getOutputWindow().println("Save ICD", "No component selected");
			return false;
		}

		// Supplies the server address, the credentials and the optional local output folder used
		// below.
		LoginAction loginCredentials = new LoginAction();

		// If reading the version fails, the error is printed and the previous value is kept, which
		// is 2408 on the first call.
		try {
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

		// Initialize finalIcdUidForBrowser for fallback or legacy path
		String icdName = component.getAttribute("Name");
		// Without an existing association, the ICD takes the object's Name and starts at revision
		// "a".
		String icdRev = "a";
		String origIcd = component.getProperty("ASSOCIATED ICD(S)");
		// Stays the object's ID unless the import succeeds, in which case it is replaced by the
		// UID the server reports.
		String finalIcdUidForBrowser = component.getID(); // Default to component's ID
	
		// The association is stored as "name:rev". The index must be at least 1, so a leading
		// colon is ignored. The revision is everything after the first colon: "Conn:b" gives
		// "Conn" and "b", or "b.1" when saving as a revision. The fields are reset for each call;
		// getFootprintPinName reads them.
		origIcdName = null;
		origIcdRev = null;
		if (origIcd != null && origIcd.indexOf(":") >= 1) {
			origIcdName = origIcd.substring(0, origIcd.indexOf(":"));
			origIcdRev = origIcd.substring(origIcd.indexOf(":") +1);
			icdName = origIcdName;
			icdRev = origIcdRev;
			if (asRevision) {
				icdRev = icdRev + ".1";
			}
		}	

		File zipFilePath = null;

		try {
			zipFilePath = createICDPackage(ixApplicationContext, component, loginCredentials, icdName, icdRev, footprintPinNames);
			// A non-empty local folder means the zip is left there for manual import and no server
			// call is made; with an empty folder the zip is a temp file and the upload below runs.
			if (!loginCredentials.retrieveLocalFileLocation().isEmpty()) {
				ixApplicationContext.getOutputWindow().println("Save ICD", "ICD Package generated at " + zipFilePath);
				ixApplicationContext.getOutputWindow().println("Save ICD", "Please login to Capital Device Modeler and import the package then refresh the browser tab to see the new ICD");
				return true;
			}

		} catch (Exception e) {
			// Errors while building the XML or writing the zip end the call here, before any
			// login.
			ixApplicationContext.getOutputWindow().println("Save ICD", "Unable to generate ICD File at location " + loginCredentials.retrieveLocalFileLocation());
			ixApplicationContext.getOutputWindow().println("Save ICD", e.getMessage());
			return false;
		}

		// One client carries the session from login through import, UID queries and logout.
		HttpClient client = new HttpClient();
		try {
			if (!loginToRestServer(client, loginCredentials, urlProvider)) {
				ixApplicationContext.getOutputWindow().println("Save ICD", "Failed to log-in to Capital Device Modeler");
				System.out.println("Failed to log-in to Capital Device Modeler");
				return false;
			}

			String uriString = urlProvider.getImportICDUrl();

			PostMethod importICD = new PostMethod(uriString);
			// If the context knows no ICD with this name and revision, the caller's mergeFlag is
			// replaced with "true".
			Set<? extends IXICD> icds = ixApplicationContext.getICDsByNameAndRevision(icdName, icdRev);

			if (icds.isEmpty()) {
				mergeFlag = "true";
			}

			// The multipart body holds the zip as part "file" and the merge flag as text part
			// "mergeFlag".
			Part[] parts = {
					new FilePart("file",
							zipFilePath,
							"multipart/form-data", "UTF-8"),
					new StringPart("mergeFlag", mergeFlag)
			};

			importICD.setRequestEntity(new MultipartRequestEntity(parts, importICD.getParams()));


			int status = client.executeMethod(importICD);

			if (status == REST_STATUS) {

				try {
					// Polls the server until the import is visible; a null after all retries
					// becomes an IOException, which the outer catch reports.
					finalIcdUidForBrowser = findIcdUidAfterImport(icdName, icdRev, client, loginCredentials, urlProvider, currentCapitalVersion);
					if (finalIcdUidForBrowser == null) {
						ixApplicationContext.getOutputWindow().println("Save ICD", "Failed to retrieve UID for newly imported ICD after multiple attempts.");
						throw new IOException("Could not retrieve UID for newly imported ICD after multiple attempts.");
					}
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt(); // Preserve interrupted status
					throw new IOException("ICD UID retrieval interrupted", ie);
				}
				// The association is written back only after the UID is found, in the same
				// "name:rev" form parsed above, so a later save reuses this name and revision.
				component.getAttributeSetter().addProperty("ASSOCIATED ICD(S)", icdName + ":" + icdRev);

				final String browserUrl;
				// From version 2512 the browser URL is built from the UID alone; earlier versions
				// build it from name and revision.
				if (currentCapitalVersion >= 2512) {
					if (finalIcdUidForBrowser == null || finalIcdUidForBrowser.isEmpty()) {
						// This case should ideally not be reached if the loop above throws or gets a UID
						throw new IllegalStateException("Cannot open ICD in browser for 2512+; UID not available.");
					}
					browserUrl = urlProvider.getOpenICDUrl(null, null, finalIcdUidForBrowser);
				} else {
					browserUrl = urlProvider.getOpenICDUrl(icdName, icdRev, null);
				}

				// Opens the default browser; if this throws, the outer catch reports it and the
				// call returns false although the association is already written.
				Desktop.getDesktop().browse(new URI(browserUrl));

				// Queued on the Swing event thread, so the ICD browser tab action runs after this
				// method returns.
				SwingUtilities.invokeLater(() ->
						ixApplicationContext.invokeAction("plugin:Java//quavilia.tab.ICDBrowserTab", new ActionEvent(this, 0, "")));

			} else {
				// On a failed import the request details go to standard output, and the thrown
				// message is what the output window shows.
				System.out.println("Failed to import the zip file");
				System.out.println(uriString);
				System.out.println(zipFilePath.getAbsolutePath());
				System.out.println(importICD.getResponseBodyAsString());
				throw new IOException("Unable to Save/Update the Device Model, please check the log for details");
			}

		} catch (Exception e) {
			// Covers login, import, UID lookup and browser errors; the call returns false, but the
			// finally block still logs out.
			ixApplicationContext.getOutputWindow().println("Save ICD", e.getMessage());
			e.printStackTrace();
			return false;
		} finally {
			try {
				// Runs even after a failed login; logout errors are only printed and never change
				// the return value.
				logOutFromRestServer(client, urlProvider);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * Builds the XML in document order: header, filtered object properties and attributes, a usage
	 * definition holding the pin and signal blocks, a project tag, then the footer. It zips the
	 * result under "<name>_<rev>".
	 */
	private File createICDPackage(IXApplicationContext ixApplicationContext, IXWriteableObject component, LoginAction loginCredentials, String icdName, String icdRev, boolean footprintPinNames) throws Exception {
		StringBuilder xml = new StringBuilder();
		xml.append(createICDHeader(component, icdName, icdRev));
            
		// Process properties and attributes
		for (IXValue property : component.getProperties()) {
			// The association property is not copied into the ICD.
			if (!property.getName().equals("ASSOCIATED ICD(S)")) {
				xml.append(addICDProperty(property.getName(), property.getValue()));
			}
		}
            
		for (IXValue attribute : component.getAttributes()) {
			// Name, PartNumber and OptionExpression go into header attributes instead of
			// properties, and Role is dropped.
			if (!attribute.getName().equals("Name") && !attribute.getName().equals("PartNumber") &&
					!attribute.getName().equals("OptionExpression") && !attribute.getName().equals("Role")) {
				xml.append(addICDProperty(attribute.getName(), attribute.getValue()));
			}
		}
            
		xml.append(addICDUsageHead());
            
		// Process based on component type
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
		// The current project's Name becomes a Project tag on the ICD.
		xml.append(addApplicability(ixApplicationContext.getCurrentProject().getAttribute("Name")));
		xml.append(createICDFooter());
            
		// Create and return ZIP file
		return createZipFile(icdName + "_" + icdRev, xml.toString(), loginCredentials);
	}

	@Override
	public boolean execute(IXApplicationContext ixApplicationContext) {
		// The default trigger never uses footprint pin names and always sends "true" as the merge
		// flag.
		boolean footprintPinNames = false;
		return writeICD(ixApplicationContext, false, "true", footprintPinNames);
	}

	private void createFromDevice(IXDevice device, StringBuilder xml, boolean footprintPinNames) {
		createFromPinList(device, xml, footprintPinNames);
	}

	private void createFromSlot(IXSlot slot, StringBuilder xml) {
		// Slots reach their pins through their devices, and for each pin the signals are written,
		// not the conductors.
		for (IXDevice device : slot.getDevices()) {
			for (IXAbstractPin pin : device.getPins()) {
				xml.append(addPinHead(pin, pin.getAttribute("Name")));
				appendAttributesAndProperties(xml, pin);
				for (IXSignal signal : pin.getSignals()) {
					xml.append(addSignalHead(signal, signal instanceof IXShield));
					appendAttributesAndProperties(xml, signal);
					xml.append(addSignalFooter());
				}
				xml.append(addPinFooter());
			}
		}
	}

	/**
	 * Builds the multicore path from the innermost multicore outward, joined by "/". For example,
	 * a conductor in MC1 (SheathType "Sheath") inside MC2 ("Twist") gives
	 * "MC1(shielded)/MC2(twist)"; a null multicore returns value unchanged.
	 */
	private static String generateMCString(IXMulticore mc, String value) {
		if (mc != null) {
			// Lower-cased with the root locale so the result does not vary with the user's locale.
			String type = mc.getAttribute("SheathType").toLowerCase(Locale.ROOT);
			if (type.equalsIgnoreCase("sheath")) {
				type = "shielded";
			}
			String mcName = mc.getAttribute("Name");
			if (!value.isEmpty()) {
				value = value + "/";
			}
			value = value + mcName + "(" + type + ")";
			if (mc.getParentMulticore() != null) {
				value = generateMCString(mc.getParentMulticore(), value);
			}
		}
		return value;
	}

	/**
	 * Writes one pinsignalassociation per pin with one icdassociatedsignal per conductor nested
	 * inside. When footprintPinNames is false the name comes from the component's mapping, and a
	 * null component keeps the pin's own Name.
	 */
	private void createFromComponentPinList(IXAbstractPinList pinList, StringBuilder xml, IXComponent component, boolean footprintPinNames) {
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

	/**
	 * Returns the value of the first component property whose name starts with "[CAPNAL] [04]" and
	 * contains the pin's Name in double quotes. A null component or no match falls back to the
	 * pin's Name.
	 */
	private String getMappedPinName(IXAbstractPin pin, IXComponent component) {
		if (component != null) {
			for (IXValue property : component.getProperties()) {
				// Matching on the quoted name stops pin "1" from matching a property that names
				// pin "10".
				if (property.getName().startsWith("[CAPNAL] [04]") && property.getName().contains("\"" + pin.getAttribute("Name") + "\"")) {
					return property.getValue();
				}
			}
		}
		return pin.getAttribute("Name");
	}

	/**
	 * Finds the ICD by origIcdName and origIcdRev, then searches its library device's footprint
	 * connector details for the first mapping whose pin Name matches case-insensitively, returning
	 * "ConnectorName-CavityName" (connector "J1", cavity "3" gives "J1-3"). With no association,
	 * ICD or match, the pin's own Name is returned.
	 */
	private String getFootprintPinName(IXAbstractPin pin) {

		IXICD icd = null;
		Iterator<? extends IXICD> iterator = ctx.getICDsByNameAndRevision(origIcdName, origIcdRev).iterator();
		if (iterator.hasNext()) {
			icd = iterator.next();
		}

		if (icd != null) {
			if (icd.getLibraryDevice() != null) {
				Set<IXLibraryDeviceFootprintConnectorDetail> footprints = getFootprints(icd.getLibraryDevice());

				for (IXLibraryDeviceFootprintConnectorDetail fp : footprints) {
					if (fp != null) {
						for (IXLibraryDeviceFootprintPinMapping footprintPinMapping : fp.getFootprintPinMappings()) {
							if (footprintPinMapping.getPin().getAttribute("Name").equalsIgnoreCase(pin.getAttribute("Name"))) {
								return footprintPinMapping.getAttribute("ConnectorName") + "-" + footprintPinMapping.getCavity().getAttribute("Name");
							}
						}
					}
				}
			}
		}
		return pin.getAttribute("Name");
	}

	/**
	 * Collects connector details from the first footprint the device returns; a null device or one
	 * with no footprints gives an empty set.
	 */
	private Set<IXLibraryDeviceFootprintConnectorDetail> getFootprints(IXLibraryDevice libDev) {
		Set<IXLibraryDeviceFootprintConnectorDetail> footprints = new HashSet<>();
		if (libDev != null) {
			Iterator<IXLibraryDeviceFootprint> iterator = libDev.getDeviceFootprints().iterator();
			if (iterator.hasNext()) {
				IXLibraryDeviceFootprint fp = iterator.next();
				for (IXLibraryDeviceFootprintConnectorDetail connectorDetail : fp.getConnectorDetails()) {
					footprints.add(connectorDetail);
				}
				return footprints;
			}
		}
		return footprints;
	}

	private void createFromPinList(IXAbstractPinList pinList, StringBuilder xml, boolean footprintPinNames) {
		createFromComponentPinList(pinList, xml, null, footprintPinNames);
	}

	/**
	 * Copies every property, then every attribute except Name and OptionExpression, which already
	 * appear as attributes of the element itself.
	 */
	private void appendAttributesAndProperties(StringBuilder xml, IXObject object) {
		for (IXValue property : object.getProperties()) {
			xml.append(addICDProperty(property.getName(), property.getValue()));
		}
		for (IXValue attribute : object.getAttributes()) {
			if (!attribute.getName().equals("Name")) {
				if (!attribute.getName().equals("OptionExpression")) {
					xml.append(addICDProperty(attribute.getName(), attribute.getValue()));
				}
			}
		}
	}

	private void createFromFunction(IXFunction function, StringBuilder xml) {
		createFromPinList(function, xml, false);
	}

	/**
	 * Writes pins from the first connectivity device whose Name equals the component's Name
	 * ignoring case; with no such device nothing is written.
	 */
	private void createFromComponent(IXApplicationContext ixApplicationContext, IXComponent component, StringBuilder xml, boolean footprintPinNames) {
		for (IXDevice device : ixApplicationContext.getCurrentDesign().getConnectivity().getDevices()) {
			if (device.getAttribute("Name").equalsIgnoreCase(component.getAttribute("Name"))) {
				createFromComponentPinList(device, xml, component, footprintPinNames);
				break;
			}
		}
	}

	/**
	 * Returns whether the server answered 200; the connection is released whatever the outcome.
	 */
	private static boolean logOutFromRestServer(HttpClient client, CapitalUrlProvider urlProvider) throws IOException {
		PostMethod logout = new PostMethod(urlProvider.getLogoutUrl());
		try {
			int status = client.executeMethod(logout);
			if (status == REST_STATUS) {
				// log-out successful
				return true;
			}
		} finally {
			logout.releaseConnection();
		}
		return false;
	}

	/**
	 * Posts username, password and app name as form parameters; success means a 200 status, and
	 * the session stays in the client for later calls.
	 */
	private static boolean loginToRestServer(HttpClient client, LoginAction credentials, CapitalUrlProvider urlProvider) throws IOException {
		PostMethod login = new PostMethod(urlProvider.getLoginUrl());

		login.setParameter("username", credentials.retrieveUserName());
		login.setParameter("password", credentials.retrievePassword());
		login.setParameter("apps", "Capital Device Modeler");

		int status = client.executeMethod(login);
		return status == REST_STATUS;
	}

	/**
	 * The file is "<location>/<name>_<rev>_ICD.zip", or a temp file when no location is set. It
	 * holds a single UTF-8 entry, icd.xml. Write errors are printed and passed on.
	 */
	private File createZipFile(String name, String xml, LoginAction credentials) throws Exception {

		File zipFile;
		if (!credentials.retrieveLocalFileLocation().isEmpty()) {
			zipFile = new File(credentials.retrieveLocalFileLocation() + File.separator + name + "_ICD.zip");
		} else {
			zipFile = File.createTempFile("icd", ".zip");
		}

		// Closing the stream at the end of the try-with-resources writes the zip's central
		// directory; the catch prints the error and rethrows it.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));) {
			ZipEntry e = new ZipEntry("icd.xml");
			out.putNextEntry(e);
			byte[] data = xml.getBytes(StandardCharsets.UTF_8);
			out.write(data, 0, data.length);
			out.closeEntry();
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return zipFile;
	}

	/**
	 * Opens an icdassociatedsignal element and consumes one id from uidCount. The signal group
	 * path is the multicore path for conductors and is empty for other signals.
	 */
	private static String addSignalHead(IXObject signal, boolean isShield) {
		String mcName = "";
		if (signal instanceof IXAbstractConductor) {
			mcName = generateMCString(((IXAbstractConductor) signal).getMulticore(), "");
		}
		StringBuilder xml = new StringBuilder("<icdassociatedsignal id=\"_" + uidCount++ +
				"\" netname=\"" + StringEscapeUtils.escapeXml10(signal.getAttribute("Name")) +
				"\" isshield=\"" + isShield + 
				"\" signalgrouppath=\"" + StringEscapeUtils.escapeXml10(mcName) +
				"\"");
		addOptionExpression(signal, xml);
		xml.append(">\n");
		return xml.toString();
	}

	private String addSignalFooter() {

		return "</icdassociatedsignal>\n";
	}

	/**
	 * Opens a pinsignalassociation with the next id and the escaped pin name, plus the pin's
	 * option expression when it has one.
	 */
	private static String addPinHead(IXAbstractPin pin, String name) {
		StringBuilder xml = new StringBuilder("<pinsignalassociation id=\"_" + uidCount++ + "\" pinname=\"" + StringEscapeUtils.escapeXml10(name) + "\"");
		addOptionExpression(pin, xml);
		xml.append(">\n");
		return xml.toString();
	}

	private static void addOptionExpression(IXObject component, StringBuilder xml) {
		if (component.getAttribute("OptionExpression") != null) {
			// The expression is escaped so it stays valid inside the attribute.
			xml.append(" optionexpression=\"").append(StringEscapeUtils.escapeXml10(component.getAttribute("OptionExpression"))).append("\"");
		}
	}

	/**
	 * Adds part number and revision and looks the part up in the library; the footprint name is
	 * added only when the library part has exactly one footprint.
	 */
	private void addPartNumber(IXObject component, StringBuilder xml) {
		if (component.getAttribute("PartNumber") != null) {
			xml.append(" partnumber=\"").append(StringEscapeUtils.escapeXml10(component.getAttribute("PartNumber"))).append("\"");
			xml.append(" partrevision=\"").append(StringEscapeUtils.escapeXml10(component.getAttribute("PartRevision"))).append("\"");

			IXLibraryObject device = ctx.getLibrary().getLibraryObject(component.getAttribute("PartNumber"));

			if (device != null) {
				if (((IXLibraryDevice) device).getDeviceFootprints().size() == 1) {
					xml.append(" footprintname=\"").append(StringEscapeUtils.escapeXml10(((IXLibraryDevice) device).getDeviceFootprints().iterator().next().getAttribute("FootprintName"))).append("\"");
				}

			}
		}
	}

	private String addPinFooter() {
		return "</pinsignalassociation>\n";
	}

	private static String addICDUsageHead() {
		return "    <icdusagedefinition id=\"_2\">" + "\n";
	}

	/**
	 * Names and values are not XML-escaped here: double quotes are removed and & becomes _, so
	 * a"b&c is written as ab_c.
	 */
	private static String addICDProperty(String name, String value) {

		return "<property name=\"" + name.replace("\"", "").replace("&", "_") + "\" propertyuserdefined=\"true\" val=\"" + value.replace("\"", "").replace("&", "_") + "\" type=\"String\" stability=\"editable\"/>";
	}

	/**
	 * Opens icdlist and icd with the fixed ids _1 and writes name, revision and the object's Name
	 * as escaped attributes. The start tag is left open so addPartNumber and addOptionExpression
	 * can append attributes.
	 */
	private String createICDHeader(IXObject component, String name, String revision) {

		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + "<icdlist xmlns=\"http://www.mentor.com/harness/Schema/bridgesicds\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n" + "<icd id=\"_1\" name=\"" + StringEscapeUtils.escapeXml10(name) + "\" createdtime=\"1\" customerpartnumber=\"\" description=\"\" " + " librarydeviceref=\"\" modifiedtime=\"1\" percentcomplete=\"\" releaselevelref=\"_1\" revision=\"" + StringEscapeUtils.escapeXml10(revision) + "\" deviceotiname=\"" + StringEscapeUtils.escapeXml10(component.getAttribute("Name")) + "\" supplierpartnumber=\"\" symbolref=\"\" typecode=\"\" useraccountref=\"\" modified=\"3\" baseid=\"_1\" releaselevel=\"Draft\"");
		addPartNumber(component, xml);
		addOptionExpression(component, xml);

		// Closes the start tag only after every optional attribute has been added.
		xml.append(">\n");
		return xml.toString();
	}

	/**
	 * Each call takes a fresh id from uidCount.
	 */
	private static String  addApplicability(String name) {
		return "    <icdtag id=\"_" + uidCount++ + "\" name=\"" + StringEscapeUtils.escapeXml10(name) + "\" type=\"Project\"/>\n";
	}

	private static String closeUsageDef() {
		return " </icdusagedefinition>" + "\n";
	}

	private static String createICDFooter() {
		return "  </icd>\n" + "</icdlist>";
	}

    /**
     * Polls up to 15 times, about one second apart, for an ICD with exactly this name and
     * revision, and returns the last path segment of its metadata link ("/icds/abc" gives "abc").
     * Returns null if every attempt fails; an interrupt during a sleep propagates as
     * InterruptedException.
     */
    private String findIcdUidAfterImport(String icdName, String icdRev, HttpClient client,
			LoginAction loginCredentials, CapitalUrlProvider urlProvider,
            int currentCapitalVersion) throws IOException, InterruptedException {
        final int MAX_RETRIES = 15;
        final long RETRY_DELAY_MS = 1000; // 1 second

        System.out.println("Attempting to find ICD UID for '" + icdName + ":" + icdRev + "'...");

        for (int attempt = 0; attempt < MAX_RETRIES; attempt++) {
            String queryUrl = urlProvider.getICDQueryUrl(icdName, icdRev);
            HttpMethodBase method; // Declare method here for scope
            // Name and revision are URL-encoded, so name "A B" with revision "b" gives
            // "name=A+B&revision=b".
            String criteriaString = "name=" + encodeValue(icdName) + "&revision=" + encodeValue(icdRev);

            // From 2512 the criteria are sent in a JSON POST body; earlier versions send a GET to
            // the provider's query URL with no body.
            if (currentCapitalVersion >= 2512) {
                PostMethod postMethod = new PostMethod(queryUrl);
                // URL encoding turns any double quote into %22, so the criteria do not end the
                // JSON string early.
                String jsonBody = "{\"criteria\":\"" + criteriaString + "\"}";
                StringRequestEntity requestEntity = new StringRequestEntity(jsonBody, "application/json", "UTF-8");
                postMethod.setRequestEntity(requestEntity);
                method = postMethod;
                System.out.println("Using POST query: " + queryUrl + " with body: " + jsonBody);
            } else {
                method = new GetMethod(queryUrl);
                System.out.println("Using GET query: " + queryUrl);
            }

            try {
                // Re-login before each query attempt.
                if (!loginToRestServer(client, loginCredentials, urlProvider)) {
                    System.err.println("Attempt " + (attempt + 1) + ": Failed to re-login for ICD query. Retrying...");
                    // The wait happens here because continue skips the delay at the end of the
                    // loop; there is no wait after the last attempt.
                    if (attempt < MAX_RETRIES - 1) Thread.sleep(RETRY_DELAY_MS);
                    continue; // Try again
                }


                int statusCode = client.executeMethod(method);
                if (statusCode == REST_STATUS) {
                    String responseBody = method.getResponseBodyAsString();
                    JSONArray jsonArray = null;

                    try {
                        jsonArray = new JSONArray(responseBody);
                        // Checks every returned item. A match needs a metadata link starting with
                        // "/icds/" and attributes whose name and revision equal the requested ones
                        // exactly, so other ICDs the query returns are skipped.
                        for (int j = 0; j < jsonArray.length(); j++) {
                            JSONObject icdJson = jsonArray.getJSONObject(j);
                            if (icdJson.has("metadata") && !icdJson.isNull("metadata")) {
                                JSONObject metadata = icdJson.getJSONObject("metadata");
                                if (metadata.has("link") && !metadata.isNull("link")) {
                                    String link = metadata.getString("link");
                                    if (link.startsWith("/icds/")) {
                                        String extractedUid = link.substring(link.lastIndexOf('/') + 1);
                                        // Verify name and revision as well
                                        if (icdJson.has("attributes") && !icdJson.isNull("attributes")) {
                                            JSONObject attributes = icdJson.getJSONObject("attributes");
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
                        // A response that cannot be parsed counts as a failed attempt, and polling
                        // goes on.
                        System.err.println("Attempt " + (attempt + 1) + ": Failed to parse ICD query response: " + e.getMessage());
                        System.err.println("Response body: " + responseBody); // Log the problematic body
                        // Continue to next retry, but log it
                    }
                } else {
                    System.err.println("Attempt " + (attempt + 1) + ": ICD query failed with status: " + statusCode + ", response: " + method.getResponseBodyAsString());
                }
            } finally {
                // Released after every attempt, including the continue path after a failed login.
                method.releaseConnection();
            }

            // Each attempt waits at most once and the last one not at all, so polling sleeps for
            // at most 14 seconds in total.
            if (attempt < MAX_RETRIES - 1) {
                Thread.sleep(RETRY_DELAY_MS);
            }
        }
        System.err.println("Failed to find ICD UID for '" + icdName + ":" + icdRev + "' after " + MAX_RETRIES + " attempts.");
        return null;
    }

	private String encodeValue(String value) {
		try {
			// Java always provides UTF-8, so the catch only turns the checked exception into an
			// unchecked one.
			return URLEncoder.encode(value, StandardCharsets.UTF_8.toString());
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException("URL encoding failed", ex);
		}
	}
	@Override
	public boolean isAvailable(IXApplicationContext ixApplicationContext) {

		// True when exactly one object of any one handled type is selected, whatever the current
		// design is; writeICD then chooses the type from the design and may still find nothing.
		return ixApplicationContext.getSelectedObjects(IXComponent.class).size() == 1 ||
				ixApplicationContext.getSelectedObjects(IXFunction.class).size() == 1 ||
				ixApplicationContext.getSelectedObjects(IXSlot.class).size() == 1 ||
				ixApplicationContext.getSelectedObjects(IXDevice.class).size() == 1;
	}

	@Override
	public Trigger[] getTriggers() {

		// Offers the action on every trigger the platform defines.
		return IXAction.Trigger.values();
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

	@Override
	public boolean isReadOnly() {

		// Not read-only, because a successful import writes the association property back to the
		// object.
		return false;
	}

	@Override
	public String getDescription() {

		return "Saves the component details to an ICD if one does not exist, or merges with an existing assigned ICD";
	}

	@Override
	public String getName() {

		return "Save ICD New/Merge";
	}

	@Override
	public String getVersion() {
		return "1.41";
	}
}
