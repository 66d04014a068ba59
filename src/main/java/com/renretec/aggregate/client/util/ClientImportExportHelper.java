/*
 * Shows a save dialog, then turns the table into text according to the chosen file's extension and
 * writes it in one go. toCsv and toXml walk the table's fields in format order for every record,
 * and text turns each value into text through its field format. Any other type uses the table's
 * own encoding. Everything after the dialog runs inside one try, so a failure in building or
 * writing becomes a logged warning and an error dialog.
 */
package com.renretec.aggregate.client.util;

import java.awt.Frame;
import java.io.File;
import java.io.StringWriter;
import java.text.MessageFormat;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.util.FileUtils;
import com.renretec.aggregate.common.util.ImportExportHelper;
import com.renretec.aggregate.common.util.UserSettings;
import com.renretec.aggregate.component.ComponentHelper;

/**
 * Exports data tables from a desktop client to a file the user chooses over the client's window.
 * The file's extension gives its type: "csv" (a line of field names, then a line a record), "xml"
 * (a "table" element holding a "record" element a record, with an element a field named after
 * it) or "tbl" (the table in its own encoding); all are written in UTF-8.
 */
public class ClientImportExportHelper extends ImportExportHelper
{
	private static final String CSV = "csv";
	private static final String XML = "xml";
	private static final String TBL = "tbl";
	
	private static final String ELEMENT_TABLE = "table";
	private static final String ELEMENT_RECORD = "record";
	
	private final Frame owner;
	
	/**
	 * @param owner
	 *          window the file chooser and error messages are shown over
	 * @param settings
	 *          preferences of the user; exporting uses none of them
	 * @param contextManager
	 *          context tree of the client; exporting does not need it
	 */
	public ClientImportExportHelper(Frame owner, UserSettings settings, ContextManager contextManager)
	{
		this.owner = owner;
	}
	
	/**
	 * Asks for a file (starting in the client's common directory) and writes the table to it. A
	 * file name without extension gets ".csv". Errors are logged and shown to the user.
	 */
	public void exportDataTable(DataTable table)
	{
		ComponentHelper.MainFrame mainFrame = ComponentHelper.getMainFrame();
		
		// Without a main frame, the chooser opens in its default directory.
		JFileChooser chooser = new JFileChooser(mainFrame != null ? mainFrame.getCommonDirectory() : null);
		chooser.setFileFilter(new FileNameExtensionFilter(Cres.get().getString("ieDataFiles") + " (*." + CSV + ", *." + XML + ", *." + TBL + ")", CSV, XML, TBL));
		
		// Cancelling or closing the dialog ends here, and nothing is written.
		if (chooser.showSaveDialog(owner) != JFileChooser.APPROVE_OPTION)
		{
			return;
		}
		
		File file = chooser.getSelectedFile();
		// Only a name with no extension gets .csv: "report" becomes "report.csv", while
		// "report.txt" keeps its name. The filter only limits what the dialog lists, so any
		// extension can arrive here.
		if (FileUtils.getExtension(file.getName()) == null)
		{
			file = new File(file.getPath() + "." + CSV);
		}
		
		if (mainFrame != null)
		{
			// The directory is remembered before writing, so it is kept even if the export then
			// fails.
			mainFrame.setCommonDirectory(file.getParentFile());
		}
		
		try
		{
			String text;
			switch (getType(FileUtils.getExtension(file.getName())))
			{
				case TYPE_CSV:
					text = toCsv(table);
					break;
				case TYPE_XML:
					text = toXml(table);
					break;
				// Any type other than CSV and XML gets the table's own encoding.
				default:
					text = table.encode();
			}
			
			FileUtils.writeTextFile(file.getPath(), text, false);
		}
		catch (Exception ex)
		{
			Log.GUI.warn("Error exporting data to " + file, ex);
			JOptionPane.showMessageDialog(owner, MessageFormat.format(Cres.get().getString("ieErrExport"), ex.getMessage()), Cres.get().getString("error"), JOptionPane.ERROR_MESSAGE);
		}
	}
	
	private static String toCsv(DataTable table)
	{
		StringBuilder sb = new StringBuilder();
		
		for (int i = 0; i < table.getFieldCount(); i++)
		{
			// The header row is written even for a table with no records. escapeCsv quotes a name
			// that holds a comma, quote or line break and doubles inner quotes: a,"b" becomes
			// "a,""b""".
			sb.append(i > 0 ? "," : "").append(StringEscapeUtils.escapeCsv(table.getFormat().getField(i).getName()));
		}
		sb.append("\r\n");
		
		for (DataRecord rec : table)
		{
			for (int i = 0; i < table.getFieldCount(); i++)
			{
				String value = text(table.getFormat().getField(i), rec.getValue(i));
				// A value whose text is null leaves its cell empty, so every row has as many
				// columns as the header.
				sb.append(i > 0 ? "," : "").append(value != null ? StringEscapeUtils.escapeCsv(value) : "");
			}
			sb.append("\r\n");
		}
		
		return sb.toString();
	}
	
	private static String toXml(DataTable table) throws Exception
	{
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement(ELEMENT_TABLE);
		doc.appendChild(root);
		
		for (DataRecord rec : table)
		{
			Element record = doc.createElement(ELEMENT_RECORD);
			for (int i = 0; i < table.getFieldCount(); i++)
			{
				FieldFormat ff = table.getFormat().getField(i);
				// Each field becomes an element named exactly as the field, in format order; a
				// null value leaves the element empty, so every record has every field.
				Element field = doc.createElement(ff.getName());
				String value = text(ff, rec.getValue(i));
				if (value != null)
				{
					field.setTextContent(value);
				}
				record.appendChild(field);
			}
			root.appendChild(record);
		}
		
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// Output goes to a StringWriter, so this only sets the declaration in the XML header; the
		// bytes are produced when the file is written.
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(doc), new StreamResult(writer));
		return writer.toString();
	}
	
	/**
	 * valueToString is called on a raw FieldFormat with an Object value, which needs the unchecked
	 * suppression. Its result may be null, and both callers handle that.
	 */
	@SuppressWarnings("unchecked")
	private static String text(FieldFormat ff, Object value)
	{
		return ff.valueToString(value);
	}
}
