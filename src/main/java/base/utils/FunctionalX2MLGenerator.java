/*
 * Writes functions, their ports and the signals joining those ports as one XML wiring-design
 * document of type functiondesign. It then puts the file's absolute path on the system clipboard.
 * exportX2ML sets the order: header, every function with its ports, every signal with its port
 * references, footer. Ids are the model ids prefixed with f_, p_ or s_. A signal refers to a port
 * through the same p_ form, so a connection pin and a function pin with equal ids produce a
 * matching reference. Names, attribute values and property texts all pass through escapeXml10.
 */
package base.utils;

import base.localmodel.v2.Connection;
import base.localmodel.v2.Pin;
import base.localmodel.v2.PinList;
import base.localmodel.v2.UIDObject;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.text.StringEscapeUtils;

public class FunctionalX2MLGenerator
{
	public static void exportX2ML(String fileName, List<PinList> functions, List<Connection> connections, String designName)
			throws Exception
	{
		File xml = new File(fileName);
		BufferedWriter writer = new BufferedWriter(new FileWriter(xml));
		// An exception while writing propagates after the finally closes the file. The clipboard
		// is therefore set only after a complete write.
		try
		{
			FunctionalX2MLGenerator.writeX2MLHeader(writer, designName);
			FunctionalX2MLGenerator.writeFunctions(functions, writer);
			FunctionalX2MLGenerator.writeConnections(connections, writer);

			FunctionalX2MLGenerator.writeX2MLFooter(writer);

			writer.flush();
		}
		finally
		{
			writer.close();
		}

		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		StringSelection selection = new StringSelection(xml.getAbsolutePath());
		clipboard.setContents(selection, selection);
	}

	private static void writeStringWithNewLine(BufferedWriter writer, String string) throws IOException
	{
		writer.write(string);
		writer.newLine();
	}

	private static void writeX2MLFooter(BufferedWriter writer) throws IOException
	{
		writeStringWithNewLine(writer, "</wiringdesign>");
	}

	private static void writeX2MLHeader(BufferedWriter writer, String designName) throws IOException
	{
		// The embedded \n plus newLine leaves a blank line after both the declaration and the root
		// tag.
		writeStringWithNewLine(writer, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		writeStringWithNewLine(writer,
				"<wiringdesign xmlns=\"http://www.mentor.com/harness/Schema/bridgesconnectivity\" designtype=\"functiondesign\" name=\"" + StringEscapeUtils.escapeXml10(designName)
						+ "\" revision=\"a\" >\n");

	}

	private static void writeConnections(List<Connection> wires, BufferedWriter writer) throws IOException
	{
		for (Connection wire : wires)
		{
			// The name is written here, which is why writeAttributes skips any attribute called
			// name.
			writer.write("<signal id=\"s_" + wire.getId() + "\" name=\"" + StringEscapeUtils.escapeXml10(wire.getName()) + "\"");
			writeAttributes(writer, wire);
			writer.write(">");
			writeProperties(writer, wire.getProperties());

			for (Pin pin : wire.getPins())
			{
				writer.newLine();
				writer.write("<connection port=\"p_" + pin.getId() + "\"/>");
			}
			writer.newLine();
			writeStringWithNewLine(writer, "</signal>");
		}

	}

	private static void writeFunctions(List<PinList> functions, BufferedWriter writer) throws IOException
	{
		for (PinList function : functions)
		{
			writer.write("<function id=\"f_" + function.getId() + "\" name=\"" + StringEscapeUtils.escapeXml10(function.getName()) + "\"");
			writeAttributes(writer, function);
			writer.write(">");
			writeProperties(writer, function.getProperties());

			for (Pin pin : function.getPins())
			{
				writer.newLine();
				writer.write("<port id=\"p_" + pin.getId() + "\" name=\"" + StringEscapeUtils.escapeXml10(pin.getName()) + "\"");
				writeAttributes(writer, pin);

				writer.write(">");
				writeProperties(writer, pin.getProperties());
				writer.newLine();
				writer.write("</port>");
			}
			writer.newLine();
			writeStringWithNewLine(writer, "</function>");
		}
	}

	/**
	 * Writes every attribute except any spelled name in any case, and only when its value is
	 * non-empty. Attribute names are lowercased, so an attribute "Colour" with value "RD" is
	 * written as colour="RD". Attribute order follows the map's key order.
	 */
	private static void writeAttributes(BufferedWriter writer, UIDObject object) throws IOException
	{
		for (String attName : object.getAttributes().keySet())
		{
			if (!attName.equalsIgnoreCase("name") && !object.getAttributes().get(attName).isEmpty())
			{
				writer.write(" " + attName.toLowerCase() + "=\"" + StringEscapeUtils.escapeXml10(object.getAttributes().get(attName)) + "\"");
			}
		}
	}

	/**
	 * Each property with a non-empty value becomes a property element with the fixed stability
	 * editable and type String. Properties with empty values are left out.
	 */
	private static void writeProperties(BufferedWriter writer, Map<String, String> properties) throws IOException
	{
		for (String property : properties.keySet())
		{
			if (!properties.get(property).isEmpty())
			{
				writer.newLine();
				writer.write("<property name=\"" + StringEscapeUtils.escapeXml10(property) + "\" stability=\"editable\" type=\"String\" val=\"" + StringEscapeUtils.escapeXml10(properties.get(property))
						+ "\"/>");
			}
		}

	}
}
