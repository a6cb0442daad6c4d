package TelroLor;

import bravaRa.BravaRa;

import java.io.IOException;
import java.net.URL;

import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * Loads the connection screen FXML into a window-modal stage owned by the given window.
 */
public class CommonConnectionScreen extends Window {
	FXMLLoader fxmlLoader;
	Stage stage = new Stage();

	public CommonConnectionScreen(Window owner, final CommonConnectionScreenData ccsData, String windowTitle) {
		Parent root = null;
		URL url = getClass().getResource("/fxml/TelroLor_css.fxml");
		try {
			fxmlLoader = new FXMLLoader();
			fxmlLoader.setLocation(url);
			fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
			// If loading throws, the error is only printed and a bare stage is left, so showModal
			// opens an empty window.
			root = fxmlLoader.load();
			stage = new Stage();
			stage.setTitle(windowTitle);
			Scene scene = new Scene(root);
			// Put an icon in the application taskbar panel
			Image CtIcon = new Image(getClass().getResource("/icons/CableTester.png").toExternalForm());
			stage.getIcons().add(CtIcon);
			stage.setScene(scene);

			// Set the minimum stage hight and width
			stage.setMinHeight(440);
			stage.setMinWidth(658);

			// Set the owner so the screen is always displayed on top
			stage.initOwner(owner);

			//Catch normal closing of the window too...
			stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
				// Closing through the window frame counts as exit, the same as Cancel.
				public void handle(WindowEvent event) {
					// Flag that the user asked to exit
					ccsData.exitRequested = true;
				}
			});
			// Pass the stage to our controller along with the data payload
			((TelroLorController) fxmlLoader.getController()).initialise(stage, ccsData);

			// We want Modal behaviour
			stage.initModality(Modality.WINDOW_MODAL);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void showModal() {
		// Blocks until the stage closes; ccsData then holds the result, and the closed dialog stops
		// following device changes.
		stage.showAndWait();
		BravaRa.getDeviceCollection().removeListener(fxmlLoader.getController());
	}

	public void closeModal() {
		stage.close();
	}
}
