/*
 * Lets a user move objects between a left list of available items and a right list of chosen
 * items, using four buttons placed between the two lists. The constructor copies the given
 * listeners, fills the left model with every input object and then calls init. init builds the
 * layout, registers the listeners on the right model only and wires the buttons. Callers read or
 * preset the chosen side through getSelectedObjects and setSelectedObjects.
 */
package base.components;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.event.ListDataListener;

/**
 * Panel that has two lists and add/remove buttons between them
 */
public class AddRemovePanel extends JPanel {

  /**
   * Default Constructor
   * 
   * @param list Collection of objects that can be added/removed
   */
  public AddRemovePanel(final Collection<? extends Object> list) {
    this(list, new HashSet<ListDataListener>());
  }

  /**
   * Constructor
   * 
   * @param list Collection of objects that can be added/removed
   * @param l Listener
   */
  public AddRemovePanel(final Collection<? extends Object> list, final Set<ListDataListener> l) {
    super(new GridBagLayout());
    // The set is copied, so adding to the caller's set later registers nothing; init attaches
    // these, so the copy must happen before it runs.
    this.listeners.addAll(l);

    for (Object o : list) {
      this.leftListModel.addElement(o);
    }

    // Field initializers have already run by now, so every button, model and list exists when init
    // uses them.
    this.init();
  }

  /**
   * Set the list renderer
   * 
   * @param r
   */
  public void setListRenderer(final ListCellRenderer r) {
    this.leftList.setCellRenderer(r);
    this.rightList.setCellRenderer(r);
  }

  /**
   * Objects selected on the right
   * 
   * @return Return selected object(s)
   */
  public Set<?> getSelectedObjects() {
    // Returns every element in the right model, not the rows highlighted in the JList; the HashSet
    // also folds equal elements into one.
    Set<Object> selected = new HashSet<>();
    for (int i = 0; i < this.rightListModel.getSize(); i++) {
      selected.add(this.rightListModel.elementAt(i));
    }
    return selected;
  }

  /**
   * Set objects to be selected on the right
   * 
   * @param objects
   */
  public void setSelectedObjects(final Collection<?> objects) {
    // Each object is removed from the left model if present and appended to the right one even if
    // it was never on the left, so passing the same object twice puts it on the right twice.
    for (Object object : objects) {
      this.leftListModel.removeElement(object);
      this.rightListModel.addElement(object);
    }
  }

  private JButton addButton = new JButton("Add");

  /**
   * Create and setup the content pane.
   */
  private void init() {
    // Both lists span eight grid rows with full weight and take all spare space; the buttons sit
    // in rows 3 to 6 of the middle column with zero weight, so they keep their width.
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.insets = new Insets(2, 5, 2, 5);
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 1;
    gbc.weighty = 1;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.gridheight = 8;
    this.add(new JScrollPane(this.leftList), gbc);
    gbc.gridx = 2;
    this.add(new JScrollPane(this.rightList), gbc);
    gbc.gridx = 1;
    gbc.gridy = 3;
    gbc.weightx = 0;
    gbc.weighty = 0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridheight = 1;
    this.add(this.addButton, gbc);
    gbc.gridy = 4;
    this.add(this.addAllButton, gbc);
    gbc.gridy = 5;
    this.add(this.removeButton, gbc);
    gbc.gridy = 6;
    this.add(this.removeAllButton, gbc);
    // Only the right model is listened to, so listeners hear when the chosen side gains or loses
    // elements.
    for (ListDataListener listener : this.listeners) {
      this.rightListModel.addListDataListener(listener);
    }
    this.addButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent actionEvent) {
        int[] selection = AddRemovePanel.this.leftList.getSelectedIndices();
        // Elements are gathered before any removal because removing shifts the indices; equal
        // elements move once per click, and they reach the right list in hash order, not list
        // order.
        Set<Object> selected = new HashSet<>();
        for (int i : selection) {
          selected.add(AddRemovePanel.this.leftListModel.elementAt(i));
        }
        for (Object sel : selected) {
          AddRemovePanel.this.leftListModel.removeElement(sel);
          AddRemovePanel.this.rightListModel.addElement(sel);
        }
      }
    });

    this.removeButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent actionEvent) {
        // Same steps as the add handler, from right to left.
        int[] selection = AddRemovePanel.this.rightList.getSelectedIndices();
        Set<Object> selected = new HashSet<>();
        for (int i : selection) {
          selected.add(AddRemovePanel.this.rightListModel.elementAt(i));
        }
        for (Object sel : selected) {
          AddRemovePanel.this.rightListModel.removeElement(sel);
          AddRemovePanel.this.leftListModel.addElement(sel);
        }
      }
    });

    this.addAllButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent actionEvent) {
        // The whole model is copied first, because removing while walking the indices would skip
        // elements.
        Set<Object> selected = new HashSet<>();
        for (int i = 0; i < AddRemovePanel.this.leftListModel.getSize(); i++) {
          selected.add(AddRemovePanel.this.leftListModel.elementAt(i));
        }
        for (Object o : selected) {
          AddRemovePanel.this.leftListModel.removeElement(o);
          AddRemovePanel.this.rightListModel.addElement(o);
        }
      }
    });

    this.removeAllButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent actionEvent) {
        Set<Object> selected = new HashSet<>();
        for (int i = 0; i < AddRemovePanel.this.rightListModel.getSize(); i++) {
          selected.add(AddRemovePanel.this.rightListModel.elementAt(i));
        }
        for (Object o : selected) {
          AddRemovePanel.this.rightListModel.removeElement(o);
          AddRemovePanel.this.leftListModel.addElement(o);
        }
      }
    });
  }

  private JButton removeButton = new JButton("Remove");

  private JButton addAllButton = new JButton("Add All");

  private JButton removeAllButton = new JButton("Remove All");

  /**
   * Must stay declared above leftList, whose initializer reads it; if moved below, the JList would
   * be built with a null model.
   */
  private DefaultListModel leftListModel = new DefaultListModel();

  private DefaultListModel rightListModel = new DefaultListModel();

  private JList leftList = new JList(this.leftListModel);

  private JList rightList = new JList(this.rightListModel);

  // listeners
  private Set<ListDataListener> listeners = new HashSet<>();
}
