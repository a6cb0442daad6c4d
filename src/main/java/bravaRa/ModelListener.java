package bravaRa;

import ctModel.CableTesterModel;
import ctModel.EventFlags;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

// Class used for creating objects that respond to changes on ObservableValue objects created by the
// model class.

public abstract class ModelListener implements ChangeListener<Boolean>, Runnable {
	/**
	 * Base for view controllers that redraw when the model fires the event selected by listenFlag;
	 * run() does the redraw on the JavaFX thread.
	 */
	protected CableTesterModel model;
	protected EventFlags listenFlag;

	public ModelListener(EventFlags listen) {
		listenFlag = listen;
	}

	public CableTesterModel getModel() {
		return model;
	}

	public void setModel(CableTesterModel model) {
		this.model = model;
		model.addListener(this, listenFlag);
	}

	public void clearModel() {
		if(model != null) {
			model.removeListener(this, listenFlag);
			model = null;
		}
	}

	/**
	 * Moves the registration to the new flag; passing null leaves the listener unregistered.
	 */
	public void setListenFlag(EventFlags listen) {
		// Delete any existing registered flag:
		if(model != null && listenFlag != null) {
			model.removeListener(this, listenFlag);
		}
		listenFlag = listen;
		if(model != null && listenFlag != null) {
			model.addListener(this, listen); // Register the new one
		}
	}

	/**
	 * Model events may fire off the JavaFX thread, and canvas drawing must happen on it, so the
	 * redraw is queued there.
	 */
	@Override
	public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
			 // For the actual updating, this schedules run on the JavaFX application thread.
			 Platform.runLater(this);
	}

	/**
	 * Gives access to the model without registering, so run() never fires on model events.
	 */
	public void setDeafModel(CableTesterModel model) {
		this.model = model; // Model has to be set for this to do something useful, but don't read any events
	}
}
