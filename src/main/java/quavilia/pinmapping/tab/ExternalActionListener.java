package quavilia.pinmapping.tab;

import javafx.event.ActionEvent;

/**
 * Callback interface allowing external classes to react to UI events from the Pin Mapping panel.
 */
public interface ExternalActionListener {
    /**
     * Invoked whenever a monitored {@link javafx.event.ActionEvent} occurs on the Pin Mapping UI.
     *
     * @param event the JavaFX event describing the action
     */
    void onExternalAction(ActionEvent event);
}
