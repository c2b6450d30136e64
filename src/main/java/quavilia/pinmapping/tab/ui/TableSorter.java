/*
 * Adds a button action that reorders the second table's rows by how well their name column matches
 * the name in column 1 of the row selected in the first table. Each row is copied with a leading
 * fuzzy score, and the copies are sorted with the highest score first. The model is then cleared
 * and refilled without the score.
 */
package quavilia.pinmapping.tab.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.text.similarity.FuzzyScore;

public class TableSorter {
    public static void addSortButton(JButton button, JTable table1, JTable table2, int nameColumnIndexTable2) {
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int selectedRow = table1.getSelectedRow();

                if (selectedRow == -1) {
                    JOptionPane.showMessageDialog(null, "Please select a row in the first table.");
                    return;
                }

                // getSelectedRow and getValueAt both use view indexes, so this reads the row as
                // the user sees it; a null cell here throws on toString.
                String selectedName = table1.getValueAt(selectedRow, 1).toString();

                // The cast requires table2 to be backed by a DefaultTableModel, whose setRowCount
                // and addRow are used below.
                DefaultTableModel model2 = (DefaultTableModel) table2.getModel();
                int rowCount = model2.getRowCount();

                FuzzyScore fuzzyScore = new FuzzyScore(Locale.ENGLISH);
                List<Object[]> rowsWithScores = new ArrayList<>();

                for (int i = 0; i < rowCount; i++) {
                    Object[] row = new Object[model2.getColumnCount()];
                    for (int j = 0; j < model2.getColumnCount(); j++) {
                        row[j] = model2.getValueAt(i, j);
                    }

                    String compareName = model2.getValueAt(i, nameColumnIndexTable2).toString();
                    // FuzzyScore lowercases both strings and gives one point per query character
                    // found in order in the term, plus two for each consecutive match. With
                    // selectedName "abc", compareName "abc" scores 7 and "ac" scores 2.
                    int score = fuzzyScore.fuzzyScore(selectedName, compareName);

                    Object[] rowWithScore = new Object[row.length + 1];
                    rowWithScore[0] = score;
                    System.arraycopy(row, 0, rowWithScore, 1, row.length); // Shift row content

                    rowsWithScores.add(rowWithScore);
                }

                // Sort by score (descending)
                rowsWithScores.sort((a, b) -> Integer.compare((Integer) b[0], (Integer) a[0]));

                // Update the model
                model2.setRowCount(0);
                for (Object[] rowWithScore : rowsWithScores) {
                    // Remove the score column
                    Object[] originalRow = Arrays.copyOfRange(rowWithScore, 1, rowWithScore.length);
                    model2.addRow(originalRow);
                }
            }
        });
    }
}
