/*
 * A ChangeListener subtype with no members of its own.
 */
package base.tables.fx;

import javafx.beans.value.ChangeListener;

public interface ITreeTableExpandListener extends ChangeListener {
    
}
