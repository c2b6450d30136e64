/*
 * Shows the current selection in a label next to an arrow button, and on a click opens an
 * undecorated popup window holding a ListView over the same item list. Picking a row, pressing
 * Escape or moving focus away closes the popup; only a pick changes the selection, which
 * setSelectedItem stores and writes into the label. The popup is built anew on each click and
 * placed just below this control in screen coordinates, so the control must be showing in a window
 * when it opens.
 */
package base.components.ui.fx;

import base.icons.IconStore;

import java.awt.Dimension;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.embed.swing.JFXPanel;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.swing.JDialog;

public class FilterableComboBox<T> extends HBox {

	private ObservableList<String>    items         = FXCollections.observableArrayList();
	private Object                    selectedItem  = null;
	private Label                     headerLabel   = new Label();

	public FilterableComboBox() {
		super(15.0);
		Button arrow = new Button("",new ImageView(IconStore.getInstance().findScaledFXIcon("expand", 16)));
		// The arrow's style classes move onto this box and are then cleared on the button, so the
		// whole row takes the button look while the arrow itself stays unstyled.
		getStyleClass().addAll(arrow.getStyleClass());
		arrow.getStyleClass().clear();
		getChildren().add(headerLabel);
		getChildren().add(arrow);
		arrow.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// With no items the click does nothing, so an empty popup never opens.
				if (!items.isEmpty()) {
					showDropDown();
				}
			}
		});
		// Fills the list with ten generated strings, "0DEMO ITEM0" through "9DEMO ITEM9", and
		// shows the first; getItems().get(0) needs the list to be non-empty here.
		for (int i = 0; i < 10; i++) {
			getItems().add(i + "DEMO ITEM" + i);
		}
		setSelectedItem(getItems().get(0));
	}

	public ObservableList<String> getItems() {
		return items;
	}

	public Object getSelectedItem() {
		return selectedItem;
	}

	/**
	 * The label text comes from toString on the argument, so a null item throws
	 * NullPointerException; the value need not be one of the items.
	 */
	public void setSelectedItem(Object selectedItem) {
		this.selectedItem = selectedItem;
		headerLabel.setText(selectedItem.toString());
	}


	private void showDropDown() {
		Bounds boundsInScreen  = localToScreen(getBoundsInLocal());
		final Stage stage      = new Stage(StageStyle.TRANSPARENT);
		final VBox mainContainerPanel  = new VBox();

		mainContainerPanel.setPrefSize(headerLabel.getWidth(), headerLabel.getHeight());
		mainContainerPanel.getStyleClass().add("filter_popup");
		
		for (final Object item : items) {
			Label label = new Label(item.toString());
			label.setOnMouseClicked(new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent event) {
					setSelectedItem(item);
					stage.close();
				}
			});
			label.getStyleClass().add("filter_item");
		}
		
		// The ListView wraps the items list itself, so edits made through getItems() show while
		// the popup is open.
		ListView<String> listView = new ListView<>(items);
		// Picking an item in the list selects it and closes the popup, as the item labels do.
		listView.setOnMouseClicked(event -> {
			// A click on empty space below the rows leaves the selection null and keeps the popup
			// open.
			if (listView.getSelectionModel().getSelectedItem() != null) {
				setSelectedItem(listView.getSelectionModel().getSelectedItem());
				stage.close();
			}
		});
		mainContainerPanel.getChildren().add(listView);
		// The list is five control-heights tall: a box 30 pixels high at screen y 100 opens the
		// popup at y 130 with a 150-pixel list and the box's own width.
		listView.setPrefHeight(boundsInScreen.getHeight()*5);
		listView.setMinHeight(boundsInScreen.getHeight()*5);
		
		Scene scene = new Scene(mainContainerPanel);
		// combo.css is looked up beside this class, in the same package on the classpath.
		scene.getStylesheets().add(getClass().getResource("combo.css").toExternalForm());
		stage.setScene(scene);
		stage.setX(boundsInScreen.getMinX());
		stage.setY(boundsInScreen.getMinY()+boundsInScreen.getHeight());
		stage.setWidth(boundsInScreen.getWidth());
		scene.addEventFilter(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
			public void handle(KeyEvent event) {
				// Escape closes without changing the selection and rewrites the label from the
				// stored item.
				if (event.getCode() == KeyCode.ESCAPE) {
					stage.close();
					if (selectedItem != null) {
						headerLabel.setText(selectedItem.toString());
					}
				}
			}
		});
		// close the popup as soon as it loses focus
		stage.focusedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if (!newValue) {
					stage.close();
				}
			}
		});
		stage.show();
	}
	public static void main(String[] args) {
		JDialog d = new JDialog();
		// Creating the JFXPanel starts the JavaFX runtime, which Platform.runLater needs before it
		// can run the scene setup.
		final JFXPanel panel = new JFXPanel();
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				VBox box = new VBox(5);
				HBox hbox = new HBox(5.0);
				hbox.getChildren().add(new Label("111"));
				FilterableComboBox<Object>  comboBox = new FilterableComboBox<Object>();
				hbox.getChildren().add(comboBox);
				comboBox.setWidth(100);
				hbox.getChildren().add(new Label("111"));
				
				box.getChildren().add(hbox);
				box.getChildren().add(new Label("111"));
				Scene scene = new Scene(box);
				panel.setScene(scene);
			}
		});
        d.setContentPane(panel);
        d.setMinimumSize(new Dimension(800, 600));
        d.setPreferredSize(new Dimension(800, 600));
        // Being modal makes setVisible block until the dialog closes, after which the process
        // exits.
        d.setModal(true);
        d.setVisible(true);
        System.exit(0);
	}
}
