package base.localmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.mentor.chs.api.IXAbstractPinList;
import com.mentor.chs.api.IXDesign;

import base.localmodel.v2.Connection;
import base.localmodel.v2.Connector;
import base.localmodel.v2.Device;
import base.localmodel.v2.Multicore;
import base.localmodel.v2.XMLWriter;
import base.utils.FunctionalX2MLGenerator;
import quavilia.StandIn;

class LocalModelTest {

	/**
	 * Parses a literal XML string and returns its root element, which the `Design` and `PinList`
	 * constructors read from.
	 */
	private static Element element(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
	}

	private static Document parse(File file) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// This Xerces feature stops the parser from fetching an external DTD named in a DOCTYPE,
		// so a written file parses without one.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return factory.newDocumentBuilder().parse(file);
	}

	/**
	 * Collects one attribute from every element with the tag, anywhere in the document. DOM
	 * `getAttribute` yields an empty string for an absent attribute, so missing values and empty
	 * values fall together.
	 */
	private static Set<String> values(Document doc, String tag, String attribute) {
		Set<String> values = new HashSet<>();
		NodeList nodes = doc.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++) {
			values.add(((Element) nodes.item(i)).getAttribute(attribute));
		}
		return values;
	}

	@Test
	void localCopiesOfHostObjectsKeepNamesPinsAndDesignType() throws Exception {
		try (StandIn standIn = new StandIn("logic", "manager")) {
			PinList device = new PinList((IXAbstractPinList) standIn.object("ECU1"));
			assertEquals(Set.of("1", "2", "3", "4", "5"), device.getPins().stream().map(UIDObject::getName).collect(Collectors.toSet()));
			// An associated ICD is held as name:revision, here ICD `ECU1` at revision `a`.
			assertEquals("ECU1:a", device.getProperties().get("ASSOCIATED ICD(S)"));
			assertEquals(Design.DesignType.Logic, new Design((IXDesign) standIn.host.getCurrentDesign()).getDesignType());
		}
	}

	@Test
	void designsReadFromXmlTakeTheirTypeFromTheElement() throws Exception {
		assertEquals(Design.DesignType.Logic, new Design(element("<logicaldesign id='d1' name='L'/>")).getDesignType());
		assertEquals(Design.DesignType.Integrator, new Design(element("<capitalintegratordesign id='d2' name='I'/>")).getDesignType());
		assertEquals(Design.DesignType.Harness, new Design(element("<harnessdesign id='d3' name='H'/>")).getDesignType());
		// The creation timestamp comes back as the attribute's raw text, not as a parsed date.
		assertEquals("1700000000000", new Design(element("<logicaldesign id='d4' name='L' creationtimestamp='1700000000000'/>")).getCreatedOn());
		assertEquals(2, new PinList(element("<device id='x' name='D'><pin id='p1' name='1'/><pin id='p2' name='2'/></device>")).getPins().size());
	}

	@Test
	void foldersKeepSubfoldersInNameOrder() {
		Folder root = new Folder("Root", "f0", "", "", "folder");
		root.addSubFolder(root, new Folder("Area10", "f1", "", "", "folder"));
		root.addSubFolder(root, new Folder("Area2", "f2", "", "", "folder"));
		// Order is number-aware: plain string order would put "Area10" first because '1' sorts
		// before '2', but 2 < 10 puts "Area2" first.
		assertEquals(List.of("Area2", "Area10"), root.getSubFolders().stream().map(UIDObject::getName).collect(Collectors.toList()));
		// Adding a folder through the root also sets the child's parent back to that root.
		assertEquals(root, root.getSubFolders().iterator().next().getParent());
	}

	@Test
	void projectXmlWiresPointAtThePinsWrittenInTheFile() throws Exception {
		// Written with the full package name because this test's own package has a `Design` class
		// too.
		base.localmodel.v2.Design design = new base.localmodel.v2.Design("Loom");
		Device ecu = new Device("ECU");
		Connector plug = new Connector("P1");
		plug.setMate(ecu);
		// Quotes, an ampersand and angle brackets must survive escaping on write; the check at the
		// end of the test reads them back.
		ecu.addAttribute("Description", "12V \"main\" & <aux>");
		Connection wire = new Connection("W1", "H1");
		// The same `Connection` object is attached to a device pin and a connector pin, so the
		// written wire has two ends.
		ecu.addPin("1").addConnection(wire);
		plug.addPin("1").addConnection(wire);
		Multicore cable = new Multicore("CAB");
		cable.getContents().add(wire);
		design.getDevices().add(ecu);
		design.getConnectors().add(plug);
		design.getWires().add(wire);
		design.getMulticores().add(cable);
		File file = new File(Files.createTempDirectory("xml").toFile(), "loom.xml");
		assertTrue(XMLWriter.writeOutProjectFile(List.of(design), file.getPath()));
		Document doc = parse(file);
		Set<String> pinIds = values(doc, "pin", "id");
		Set<String> refs = values(doc, "connection", "pinref");
		// The two pin references come from the wire's two ends, and every reference must name a
		// pin id that was written.
		assertEquals(2, refs.size());
		assertTrue(pinIds.containsAll(refs));
		// A connector mated to a device is expected to be written with the type `plug`.
		assertEquals(Set.of("plug"), values(doc, "connector", "type"));
		// A multicore member refers to its wire as "cond" followed by the wire's id.
		assertEquals(Set.of("cond" + wire.getId()), values(doc, "member", "ref"));
		assertEquals("Loom", ((Element) doc.getElementsByTagName("logicaldesign").item(0)).getAttribute("name"));
		assertEquals(Set.of("12V \"main\" & <aux>"), values(doc, "device", "description"));
	}

	@Test
	void functionDesignXmlConnectsSignalsToTheFunctionsPorts() throws Exception {
		base.localmodel.v2.PinList lamp = new base.localmodel.v2.PinList("LAMP");
		base.localmodel.v2.PinList ecu = new base.localmodel.v2.PinList("ECU");
		// The signal is given an empty second argument. In the loom test the same place held the
		// harness name "H1".
		Connection signal = new Connection("LAMP_ON", "");
		lamp.addAttribute("Description", "Lamp \"A\" & <B>");
		lamp.addPin("IN").addConnection(signal);
		ecu.addPin("OUT").addConnection(signal);
		File file = File.createTempFile("functions", ".xml");
		FunctionalX2MLGenerator.exportX2ML(file.getPath(), new ArrayList<>(List.of(lamp, ecu)), List.of(signal), "Lights");
		Document doc = parse(file);
		assertEquals(Set.of("LAMP", "ECU"), values(doc, "function", "name"));
		// Set equality makes each connection's port an existing port id, and leaves no port
		// unconnected.
		assertEquals(values(doc, "port", "id"), values(doc, "connection", "port"));
		// ECU has no Description, so its description attribute is either absent or empty; both
		// read as an empty string here.
		assertEquals(Set.of("Lamp \"A\" & <B>", ""), values(doc, "function", "description"));
		// After exporting, the exporter is expected to leave the file's absolute path on the
		// system clipboard as text.
		assertEquals(file.getAbsolutePath(), java.awt.Toolkit.getDefaultToolkit().getSystemClipboard().getData(java.awt.datatransfer.DataFlavor.stringFlavor));
	}
}
