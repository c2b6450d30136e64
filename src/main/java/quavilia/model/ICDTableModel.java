/*
 * Shows a list of ICD descriptors as a read-only, seven-column Swing table, one row per ICD.
 * Columns 0 to 4 show name, revision, role, part number and option expression. Column 5 shows the
 * assigned design object's display name wrapped as HTML link text. Column 6 shows a status icon
 * picked from the mismatch and info flags. The model keeps the list it was given rather than a
 * copy.
 */
package quavilia.model;

import base.icons.IconStore;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.table.DefaultTableModel;

/**
 * A general model that describes a table model for the list of ICDs model.
 *
 */
public class ICDTableModel extends DefaultTableModel {

	private List<ICD> icdDescriptors = new ArrayList<ICD>();
    /**
     * Both icons are loaded once, at 14 pixels, when the class is first initialised, and every row
     * shares them.
     */
    private final static Icon issue = IconStore.getInstance().findScaledIcon("warning", 14);
    private final static Icon info = IconStore.getInstance().findScaledIcon("info", 14);

	/**
	 * Construct a general table model of ICDs with basic data.
	 */
    public ICDTableModel(List<ICD> icdDescriptors) {
        this.icdDescriptors=icdDescriptors;
    }

    public int getRowCount() {
        // A null list yields zero rows instead of a NullPointerException.
        if (icdDescriptors == null) {
            return 0;
        }
        return icdDescriptors.size();
    }

    public int getColumnCount() {
        return 7;
    }


    @SuppressWarnings("rawtypes")
	public Class getColumnClass(int columnIndex) {
        // Declaring column 6 as Icon lets a JTable draw it with its icon renderer instead of as
        // text.
        if (columnIndex == 6) return Icon.class;
        return String.class;
    }

    public String getColumnName(int column) {
        switch (column) {
            case 0:
                return "Name";
            case 1:
                return "Revision";
            case 2:
                return "Role";
            case 3:
                return "PartNumber";
            case 4:
                return "Option";
            case 5:
                return "Assigned";
            // Column 6 has a blank header, and so does any other index.
            default:
                return "";

        }
    }

    public Object getValueAt(int row, int column) {
        switch (column) {
            case 0:
                return icdDescriptors.get(row).name;
            case 1:
                return icdDescriptors.get(row).revision;
            case 2:
                return icdDescriptors.get(row).role;
            case 3:
                return icdDescriptors.get(row).partNumber;
            case 4:
                return icdDescriptors.get(row).optionExpression;
            case 5:
                // A row with no assigned object shows an empty string, not null.
                if (icdDescriptors.get(row).assignedTo != null)
                    return "<html><a href=\"\">" + icdDescriptors.get(row).assignedTo.getDisplayName() + "</a></html>";
                else
                    return "";
            default:
                // A mismatch wins over info, so a row with both flags shows the warning icon. A
                // row with neither falls through to return null and shows an empty cell.
                if (icdDescriptors.get(row).mismatch)
                    return issue;
                else if (icdDescriptors.get(row).info)
                    return info;
        }
        return null;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        // Every cell is read-only, whatever the row or column.
        return false;
    }
}
