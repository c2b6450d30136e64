/*
 * Text field that shows a grey placeholder until focused and passes the filter text to registered
 * FilterFieldListener objects. Typing sends the whole field text to filterSet on each key release.
 * The cross button restores the placeholder and calls filterCleared. setFilter fills the field
 * from code and notifies. The field text, its colour and the cross button's visibility are the
 * shared state, and these paths keep them in step.
 */
package base.components;

import base.icons.IconStore;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicButtonUI;

public class SearchField extends JPanel {
  /**
   * Placeholder text; focusGained compares against it, so a user who types exactly this text sees
   * it wiped on the next focus.
   */
  private static final String SEARCH = "Search...";

  /**
   * Default constructor
   */
  public SearchField() {
    super(new BorderLayout(5, 5));
    this.init(null);
  }

  /**
   * Option to set a search history
   * 
   * @param history List of Strings for the history
   */
  public SearchField(final List<String> history) {
    super(new BorderLayout(5, 5));
    this.init(history);
  }

  /**
   * Returns the text field
   * 
   * @return
   */
  public JTextField getSearch() {
    // While the filter is cleared getText returns the placeholder, so callers should rely on
    // filterCleared rather than the text.
    return this.search;
  }

  private JTextField search = new JTextField(SEARCH);

  private Set<FilterFieldListener> listeners = new HashSet<>();

  public void addFilterFieldListener(final FilterFieldListener l) {
    this.listeners.add(l);
  }

  public void removeFilterFieldListener(final FilterFieldListener l) {
    this.listeners.remove(l);
  }

  final JButton clear = new JButton(IconStore.getInstance().findIcon("cross"));

  private void init(final List<String> history) {
    this.setBackground(Color.white);

    JComponent icon;

    // With a history list the search icon is a button, otherwise a plain label.
    if (history == null) {
      icon = new JLabel(IconStore.getInstance().findIcon("search"));
    } else {
      icon = new JButton(IconStore.getInstance().findIcon("search"));
    }
    this.add(icon, BorderLayout.WEST);

    this.clear.setVisible(false);
    this.clear.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent actionEvent) {
        clearFilter();
      }
    });
    this.add(clear, BorderLayout.EAST);
    // Added without a constraint, so BorderLayout puts the field in the centre between icon and
    // cross.
    this.add(this.search);

    this.search.addFocusListener(new FocusListener() {
      @Override
      public void focusGained(FocusEvent focusEvent) {
        search.setForeground(Color.black);
        if (SEARCH.equals(search.getText())) {
          search.setText("");
        }
        clear.setVisible(true);
      }

      // Losing focus leaves the text alone, so an emptied field stays empty and black rather than
      // showing the placeholder again.
      @Override
      public void focusLost(FocusEvent focusEvent) {
      }
    });

    this.search.setBorder(null);
    this.search.setForeground(Color.lightGray);
    this.clear.setBorder(null);
    this.clear.setUI(new BasicButtonUI());
    this.clear.setPreferredSize(new Dimension(16, 16));
    this.clear.setBackground(Color.white);
    this.setBorder(BorderFactory.createLineBorder(new Color(100, 100, 130, 180)));
    this.search.addKeyListener(new KeyAdapter() {
      @Override
      public void keyReleased(KeyEvent keyEvent) {
        // Fires on each key release, including keys that change nothing such as arrows, so
        // listeners may get the same text repeatedly.
        for (FilterFieldListener listener : listeners) {
          listener.filterSet(search.getText());
        }
      }
    });
  }

  /**
   * Notifies listeners directly, because setText raises no key event.
   */
  public void setFilter(final String filter) {
    this.search.setText(filter);
    this.search.setForeground(Color.black);
    this.clear.setVisible(true);
    for (FilterFieldListener listener : this.listeners) {
      listener.filterSet(filter);
    }
  }

  /**
   * Listeners get filterCleared here, never filterSet with the placeholder text.
   */
  private void clearFilter() {
    this.search.setText(SEARCH);
    this.search.setForeground(Color.lightGray);
    this.clear.setVisible(false);
    for (FilterFieldListener listener : this.listeners) {
      listener.filterCleared();
    }
  }
}
