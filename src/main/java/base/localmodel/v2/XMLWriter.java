/*
 * Writes the first design of a list as a project XML file in two passes. First the connectivity
 * section goes to a dm.xml file in the output's directory, built from the design's sets, with each
 * id formed from a kind prefix plus the object's getId. Then the project file is written with
 * fixed manager elements, and dm.xml is copied into its designmgr element. Attributes become XML
 * attributes and properties become property child elements. Any exception is printed and reported
 * as a false return.
 */
package base.localmodel.v2;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.text.StringEscapeUtils;

public class XMLWriter {

    /**
     * Same as the three-argument form, with no baseid on the project element.
     */
    public static boolean writeOutProjectFile(List<Design> designs, String fname){
        return XMLWriter.writeOutProjectFile(designs, fname, false);
    }

	public static boolean writeOutProjectFile(List<Design> designs, String fname, boolean asDesign){
		//**************START XML file************
		int counter = 0;
		File filename = new File(fname);
		BufferedWriter dmwriter = null;
        try{

		println("Writing File");
		// Drops ".xml" from the file name to get the project name, so out/harness.xml gives
		// harness.
		String projectname = filename.getName().replace(".xml", "");
		File dmWriteFile = new File(fname);
        // dm.xml sits next to the output file and is overwritten on each call; a bare file name
        // has no parent, so the path becomes null/dm.xml.
        dmWriteFile = new File(dmWriteFile.getParent()+"/dm.xml");
		dmwriter = new BufferedWriter(new FileWriter(dmWriteFile, false));
		
		
		//extract devices, connectors, plugs and nets

		for (Design des : designs){
			String name = des.getAttributes().get("Name");
			// counter numbers only these two wrapper elements, so the single pass gives logdesign0
			// and connectivity1. releaselevelref points at the rl1 level written into the project
			// file.
			dmwriter.write("<logicaldesign id=\""+"logdesign"+(counter++)+"\" name=\""+StringEscapeUtils.escapeXml10(name)+"\" releaselevelref=\"rl1\">");
			dmwriter.newLine();
	    	dmwriter.write("<connectivity id=\""+"connectivity"+(counter++)+"\">");
			dmwriter.newLine();
			for (PinList equipment : des.getDevices()){
				dmwriter.write("<device id=\""+"device"+equipment.getId()+"\" ");
				writeAttributes(dmwriter, equipment);
				dmwriter.write(">");
				dmwriter.newLine();
				writeProperties(dmwriter, equipment);
				writePinsForPinlist(dmwriter, equipment);
				dmwriter.write("</device>");
			}
			for (PinList connector : des.getConnectors()){
				dmwriter.write("<connector id=\""+"conn"+connector.getId()+"\" ");
				writeAttributes(dmwriter, connector);
				// A connector with a mate gets a type. A Connector mate makes it inline: a plug
				// when its name starts with P and a jack otherwise, so P12 mated to J12 is
				// inlineplug and J12 is inlinejack.
				if (connector.getMate()!=null){
					if (connector.getMate() instanceof Connector){
                        if (connector.getName().startsWith("P"))
    						dmwriter.write(" type=\"inlineplug\" ");
                        else
                            dmwriter.write(" type=\"inlinejack\" ");
                    }
					else
						dmwriter.write(" type=\"plug\" owner=\"device"+connector.getMate().getId()+"\" ");
				}
				dmwriter.write(">");
				dmwriter.newLine();
				writeProperties(dmwriter, connector);
				writePinsForPinlist(dmwriter, connector);
				dmwriter.write("</connector>");
				dmwriter.newLine();
			}

            for (PinList splice : des.getSplices()){
                // Splices write only a name, fixed type attributes, properties and bare pins;
                // neither the splice's attributes nor its pins' attributes are written.
                dmwriter.append("<splice id=\""+"splice"+splice.getId()+"\" splicetype=\"Splice\" isrepositionable=\"true\"");
                dmwriter.append(" name=\""+StringEscapeUtils.escapeXml10(splice.getName())+"\">\n");
                writeProperties(dmwriter, splice);
                for (Pin pin : splice.getPins()){
                    dmwriter.append("<pin id=\"pin"+pin.getId()+"\" name=\""+StringEscapeUtils.escapeXml10(pin.getName())+"\"");
                    dmwriter.append("/>\n");
                }
                dmwriter.append("</splice>\n");
            }

            // Wires and nets share the cond id prefix, which the multicore member refs below also
            // use.
            for (Connection net : des.getWires()){
                dmwriter.append("<wire id=\"cond"+net.getId()+"\"");
                writeAttributes(dmwriter, net);
                dmwriter.append(">\n");
                for (Pin pin : net.getPins()){
                    dmwriter.append("<connection pinref=\"pin"+pin.getId()+"\"/>\n");
                }
                writeProperties(dmwriter, net);
                dmwriter.append("</wire>\n");
            }
            for (Connection net : des.getNets()){

                name = net.getName();
                dmwriter.append("<net id=\"cond"+net.getId()+"\"");
                writeAttributes(dmwriter, net);
                dmwriter.append(">\n");
                for (Pin pin : net.getPins()){
                    dmwriter.append("<connection pinref=\"pin"+pin.getId()+"\"/>\n");
                }
                writeProperties(dmwriter, net);
                dmwriter.append("</net>\n");
            }
            // The indicator reuses the multicore's id with an ind prefix and takes its Name
            // attribute as the name.
            for (Multicore multicore : des.getMulticores()){
                dmwriter.append("<multicore id=\"mc"+multicore.getId()+"\"");
                writeAttributes(dmwriter, multicore);
                dmwriter.append(">\n");
                dmwriter.append("<indicator id=\"ind"+multicore.getId()+"\" name=\""+StringEscapeUtils.escapeXml10(multicore.getAttributes().get("Name"))+"\" nameindex=\"1\" type=\"twist-commercial\"/>\n");
                for (Connection cond : multicore.getContents()){
                    dmwriter.append("<member ref=\"cond"+cond.getId()+"\"/>\n");
                }
                writeProperties(dmwriter, multicore);
                dmwriter.append("</multicore>\n");
            }
			dmwriter.write("</connectivity>");
			dmwriter.newLine();
			dmwriter.write("</logicaldesign>");
			dmwriter.newLine();
			// only the first design is written
			break;
		}
		// dm.xml has to be flushed and closed here, before it is read back into the project file
		// below.
		dmwriter.flush();
		dmwriter.close();
		
		/* project file */
		BufferedWriter writer = new BufferedWriter(new FileWriter(filename, false));
		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		writer.newLine();
		writer.write("<!DOCTYPE project PUBLIC \"-//Mentor Graphics Corporation//Project 1.42//EN\" \"h:/chs_home/dtd/project.dtd\">");
		writer.newLine();
		writer.write("<project id=\"project1\" name=\""+projectname+"\"");
        // With asDesign, a fixed baseid attribute is added to the project element.
        if (asDesign)
            writer.write(" baseid=\"UID123456-aaaaaaaaaaa-aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa\"");
        writer.write(">");
		writer.newLine();
		writer.write("<sharedpinmgr id=\"shpinmgr1\">");
		writer.newLine();
		writer.write("</sharedpinmgr>");
		writer.newLine();
		writer.write("<sharedconductormgr id=\"shconmgr1\">");
		writer.newLine();
		writer.write("</sharedconductormgr>");
		writer.newLine();
		writer.write("<releaselevelmgr id=\"rlmgr1\">");
		writer.newLine();
		writer.write("<releaselevel id=\"rl1\" name=\"Draft\" chsreleaselevel=\"draft\"/>");
		writer.newLine();
		writer.write("</releaselevelmgr>");
		writer.newLine();
		
		writer.write("<designmgr id=\"dmgr1\">");
		writer.newLine();
		// Copies dm.xml line by line into the designmgr element, so its content is nested
		// unchanged apart from line endings.
		BufferedReader dmread = new BufferedReader(new FileReader(dmWriteFile));
		String line = dmread.readLine();
		while(line!=null){
			writer.write(line);
			writer.newLine();
			line = dmread.readLine();
		}
		dmread.close();
		writer.write("</designmgr>");
		writer.newLine();
		
		writer.write("</project>");
		
		writer.flush();
		writer.close();
		println("File Written");
		return true;
        }
        catch (Exception ex){
            println(ex.getMessage());
            try { if (dmwriter != null) dmwriter.close(); } catch (IOException e) { }
        }

        return false;

	}

    private static void writePinsForPinlist(BufferedWriter dmwriter, PinList pinlist) throws IOException {
        for (Pin pin : pinlist.getPins()){
            String name = pin.getName();
            dmwriter.write("<pin id=\""+"pin"+pin.getId()+"\"");
            writeAttributes(dmwriter, pin);

            // With a mate, the first mate pin of the same name is linked, so pin 3 of P1 mated to
            // J1, whose pin 3 has id 42, gets connectedpin="pin42".
            if (pinlist.getMate()!=null){
                for (Pin matePin : pinlist.getMate().getPins()){
                    if (matePin.getName().equals(name)){
                        dmwriter.write(" connectedpin=\"pin"+matePin.getId()+"\" ");
                        break;
                    }
                }
            }
            dmwriter.write(">");
            dmwriter.newLine();
            writeProperties(dmwriter, pin);
            dmwriter.write("</pin>");
            dmwriter.newLine();
        }
    }

    private static void writeAttributes(BufferedWriter dmwriter, UIDObject object) throws IOException {
        // Attribute order follows the map's iteration order, and an object's Name attribute
        // becomes the element's name attribute.
        Iterator<Map.Entry<String,String>> attribute = object.getAttributes().entrySet().iterator();
        while(attribute.hasNext()){
            Map.Entry<String,String> element = attribute.next();
            String key = element.getKey();
            // Keys are lower-cased, and values are escaped as property values are.
            dmwriter.write(" "+key.toLowerCase()+"=\""+StringEscapeUtils.escapeXml10(element.getValue())+"\"");
        }
    }

    private static void writeProperties(BufferedWriter dmwriter, UIDObject object) throws IOException {
        // Each property becomes its own property element, with a fixed String type and editable
        // stability, one per line.
        Iterator<Map.Entry<String,String>> property = object.getProperties().entrySet().iterator();
        while(property.hasNext()){
            Map.Entry<String,String> element = property.next();
            String key = element.getKey();
            // & is escaped before the quote so that &quot; is not escaped again, turning a"b&c
            // into a&quot;b&amp;c. A null value throws.
            dmwriter.write("<property name=\""+StringEscapeUtils.escapeXml10(key)+"\" "+"val=\""+element.getValue().replaceAll("&","&amp;").replaceAll("\"","&quot;").replaceAll("<","&lt;")+"\" type=\"String\" stability=\"editable\"/>");
            dmwriter.newLine();
        }
    }

    private static void println(String msg){
		System.out.println(msg);
	}
}
