/*
 * Shows the program's standard JavaFX dialogs: alerts, an error dialog with a stack trace, file
 * and directory choosers, a text prompt and an options editor. alert and exceptionDialog hand
 * their display to onFxThread, so any thread may call them, and off the JavaFX thread they return
 * before the user answers. The other methods build and show their dialog on the calling thread and
 * block in showAndWait until it closes.
 */
package bravaRa;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

/**
 * The program's standard dialogs. Alerts asked for from another thread (the polling and result log
 * threads) are shown on the JavaFX thread.
 */
public class Dialogs {

	public static void alert(AlertType type, String title, String text) {
		onFxThread(() -> {
			Alert alert = new Alert(type, text);
			alert.setTitle(title);
			alert.setHeaderText(title);
			alert.showAndWait();
		});
	}

	public static void exceptionDialog(Exception e, String text) {
		// The exception is logged and its trace captured on the calling thread, before any dialog
		// is queued.
		BravaRa.logException(e);
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		onFxThread(() -> {
			Alert alert = new Alert(AlertType.ERROR, text);
			alert.setTitle("Error");
			alert.setHeaderText(e.toString());
			TextArea trace = new TextArea(sw.toString());
			trace.setEditable(false);
			// The header shows only the exception's toString; the full stack trace sits in the
			// collapsible area.
			alert.getDialogPane().setExpandableContent(trace);
			alert.showAndWait();
		});
	}

	/**
	 * @return the chosen file, or null when cancelled
	 */
	public static File fileSave(Scene scene, String title, String filterName, String pattern) {
		FileChooser chooser = new FileChooser();
		chooser.setTitle(title);
		chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(filterName, pattern));
		return chooser.showSaveDialog(scene.getWindow());
	}

	/**
	 * @return the chosen directory, or null when cancelled
	 */
	public static File directoryChooser(Scene scene, String title) {
		DirectoryChooser chooser = new DirectoryChooser();
		chooser.setTitle(title);
		return chooser.showDialog(scene.getWindow());
	}

	/**
	 * @return the entered text, or the initial text when cancelled
	 */
	public static String textInput(String title, String header, String initial) {
		TextInputDialog dialog = new TextInputDialog(initial);
		dialog.setTitle(title);
		dialog.setHeaderText(header);
		// Cancel yields the initial text, so the caller cannot tell a cancel from an unchanged
		// entry.
		return dialog.showAndWait().orElse(initial);
	}

	/**
	 * One check box per option, labelled with its description.
	 * @return the edited options, or null when cancelled
	 */
	public static HashMap<AutoOptions, Boolean> setOptions(HashMap<AutoOptions, Boolean> options) {
		Dialog<ButtonType> dialog = new Dialog<>();
		dialog.setTitle("Device Options");
		dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
		VBox box = new VBox(10);
		HashMap<AutoOptions, CheckBox> boxes = new HashMap<>();
		for (AutoOptions opt : AutoOptions.values()) {
			CheckBox cb = new CheckBox(opt.getDescription());
			// An option missing from the map, or mapped to null, starts unticked.
			cb.setSelected(Boolean.TRUE.equals(options.get(opt)));
			boxes.put(opt, cb);
			box.getChildren().add(cb);
		}
		dialog.getDialogPane().setContent(box);
		Optional<ButtonType> result = dialog.showAndWait();
		// Closing the dialog without pressing OK, or pressing Cancel, returns null and leaves the
		// given map untouched.
		if (!result.isPresent() || result.get() != ButtonType.OK) {
			return null;
		}
		HashMap<AutoOptions, Boolean> edited = new HashMap<>();
		// The result has an entry for every AutoOptions value, even those absent from the input
		// map.
		for (AutoOptions opt : AutoOptions.values()) {
			edited.put(opt, boxes.get(opt).isSelected());
		}
		return edited;
	}

	/**
	 * On the JavaFX thread the action runs at once; otherwise runLater queues it and this returns
	 * immediately.
	 */
	private static void onFxThread(Runnable r) {
		if (Platform.isFxApplicationThread()) {
			r.run();
		} else {
			Platform.runLater(r);
		}
	}
}
