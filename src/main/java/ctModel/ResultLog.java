package ctModel;

import ModelXml.ResultLogXml;

import ElsanoLogging.ElsanoLoggerInterface;

import SaveState.EnumAutoSaveEvent;
import SaveState.StateBoard;

import bravaRa.BravaRa;
import bravaRa.Dialogs;
import bravaRa.ModelListener;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.StringJoiner;
import java.util.logging.Level;

import javafx.beans.value.ObservableValue;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

/***
 * Handles logging the current test results to a log file.
 * 
 */
public class ResultLog extends ModelListener implements ElsanoLoggerInterface {
	
	JAXBContext jaxbContext;
	Marshaller marshaller;
	
	/**
	 * Pointer to result file in the report directory.
	 */
	private File resultFile;
	
	/**
	 * Constructor for the result log object. Initialises the XML marshaller and creates the result file if it does not exist yet.
	 */
	public ResultLog() {
		// Listens only for report events; see changed().
		super(EventFlags.Report);
		try {
			jaxbContext = JAXBContext.newInstance(ResultLogXml.class);
			marshaller = jaxbContext.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		} catch (JAXBException e) {
			// If this fails, marshaller stays null and the later XML add() will throw.
			BravaRa.logException(e);
		}
		File resultDir = StateBoard.getStateBoard().getReportDirectory();
		resultFile = new File(resultDir, "CableTesterLog.xml");
		// A missing directory is only logged, and the later writes will then fail and show a
		// dialog.
		if (!resultDir.isDirectory()) {
			logToDefault(Level.WARNING, "Result directory "+resultDir+" does not exist");
		}
		else if (!resultFile.exists()) {
			try {
				resultFile.createNewFile();
			} catch (IOException e) {
				BravaRa.logException(e);
				Dialogs.exceptionDialog(e, "Unable to create result log");
			}
		}
	}
	
	/**
	 * Appends a record to the result log
	 * 
	 * @param results String array containing the information to append
	 */
	public void add(String[] results) {
		StringJoiner joiner = new StringJoiner(",", "", "");
		for (String s : results) {
			joiner.add(s);
		}
		try {
			// Opened in append mode, so each record is added to the end of the existing log and
			// earlier records are kept.
			BufferedWriter resultBuf = new BufferedWriter(new FileWriter(resultFile, true));
			resultBuf.write(joiner.toString()+'\n');
			resultBuf.flush();
			resultBuf.close();
		} catch (IOException e) {
			BravaRa.logException(e);
			Dialogs.exceptionDialog(e, "Unable to write to result log");
		}
	}
	
	/**
	 * Appends a record to the result log based on the model state
	 */
	public void add() {
		try {
			BufferedWriter resultBuf = new BufferedWriter(new FileWriter(resultFile, true));
			ResultLogXml resultLogXml = new ResultLogXml();
			resultLogXml.date = Report.getDateTime();
			// The hostname is a fixed value, not the real machine name.
			resultLogXml.hostname = "virtual";
			resultLogXml.modelState = model.getModelState();
			marshaller.marshal(resultLogXml, resultBuf);
			resultBuf.flush();
			resultBuf.close();
		} catch (IOException|JAXBException e) {
			BravaRa.logException(e);
			Dialogs.exceptionDialog(e, "Unable to write to result log");
		}
	}
	
	@Override
	public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
		// Logging only starts on a transition to true, and it runs on a new thread so the listener
		// does not block on file I/O.
		if(newValue) {
			Thread reportThread = new Thread(this);
			reportThread.start();
		}
	}
	
	@Override
	public void run() {
		logToDefault(Level.INFO, "Writing results to result log");
		// The auto-save setting is read before the log is written. The report is generated only
		// when auto-save is enabled.
		EnumAutoSaveEvent saveEvent = StateBoard.getStateBoard().getAutoSaveEvent();
		add();
		try {
			if(saveEvent!=EnumAutoSaveEvent.NONE) model.autoGenerateReport();
		} catch (IOException e) {
			logToDefault(Level.WARNING, "IOException "+Arrays.toString(e.getStackTrace()));
		}
	}
}
