package bravaRa;

import ElsanoApplication.ElsanoApplication;

import ElsanoLogging.ElsanoLogger;
import ElsanoLogging.ElsanoLoggerInterface;

import SaveState.StateBoard;

import Scan.DeviceScan;

import commandBase.CmdStruct;

import dalmeMex.CommsInterfaceBase;

import device.DeviceRefCollection;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Level;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Main entry point for the cable tester application.
 * Main entry is via the main class, and the static class functions
 */
public class BravaRa extends Application implements ElsanoApplication, ElsanoLoggerInterface {
    //Define the instance of the cable tester controller
    protected CableTesterController controller;
    FXMLLoader fxmlLoader;
    private static StageHolder holder;
    private static DeviceRefCollection deviceCollection;

    //Default settings
    public static String appName = "CableTestStudio";

    /**
     * Gets the current controller instance for this run of the application
     * @return The current CableTesterController instance
     */
    public CableTesterController getController() {
        // Null before start() has created the loader.
        if(fxmlLoader != null)
            return fxmlLoader.<CableTesterController>getController();
        else
            return null;
    }

    /**
     * Static method to get app data dir
     * @return the appDataDir path
     */
    public static Path getAppDataDirectory(){ return ElsanoApplication.getElsanoAppDataDirectory(appName); }

    public static StageHolder getHolder() {
        return holder;
    }

    public static DeviceRefCollection getDeviceCollection()
    {
        return deviceCollection;
    }

    /**
     * Logs the stack trace of the given exception at SEVERE level
     * @param e Handles the specified exception
     */
    public static void logException(Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        ElsanoLoggerInterface.logToDefault("BravaRa",Level.SEVERE, sw.toString());
    }

    /**
     * Application entry point
     * @param primaryStage The primary window instance passed from JAVAFX
     * @throws Exception An exception occurred during start-up
     */
    public void start(Stage primaryStage) throws Exception {
        logger.getLoggerForClass(BravaRa.class).entering(this.getClass().getName(), "start");

        // cache for data with identical properties to all devices
        deviceCollection = new DeviceRefCollection(null);

        //Initialise the scan process (a single scan object for the lifetime of the application)
        DeviceScan.initialize(appName);

        //Run the scanner
        DeviceScan.getInstance().start(deviceCollection);
        // Requests an immediate scan instead of waiting for the scanner's own timing.
        DeviceScan.getInstance().forceScan();

        //Load the main FXML window
        fxmlLoader = new FXMLLoader( getClass().getResource("/fxml/bravaRa.fxml") );
        Parent root = fxmlLoader.load();

        // Kept in a field so stop() can shut the controller down.
        controller = fxmlLoader.<CableTesterController>getController();

        logger.getLoggerForClass(BravaRa.class).log(Level.INFO, "Main controller created" + getController());

        primaryStage.setTitle("Elsano Cable Tester");

        Scene scene = new Scene(root, 800, 600);

        // Stored statically so other classes reach the window through getHolder().
        holder = new StageHolder( fxmlLoader, root, primaryStage, scene);

        primaryStage.setScene(scene);

        primaryStage.getIcons().add(holder.CtIcon);

        primaryStage.setX(0); primaryStage.setY(0);

        primaryStage.show();
    }

    public static void getSerialNumbers() {

        try {
            // Short pause before reading the scan list.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        List<CommsInterfaceBase> ifList = DeviceScan.getInstance().getDeviceScanList();

        for (CommsInterfaceBase iface : ifList) {
            // Sends a serial number query to every interface found by the scan; replies are not
            // read here.
            CmdStruct c = new CmdStruct( "*Serial?" );
            iface.executeCommand(c);
        }

    }

    /**
     * Java main entry point
     * @param args Arguments to main from command line
     */
    public static void main(String[] args) {
        // App setup comes first so the saved logging level can be read and applied before JavaFX
        // launches.
        ElsanoApplication.initElsanoApp(appName, 10 * 1024 * 1024, 5);

        ElsanoLogger.getBaselogger().setLevel(StateBoard.getStateBoard().getLoggingLevel());
        launch(args);
    }

    public static void setLoggingLevel(Level level) {
        logger.setLoggerLevel(level);
    }

    public static Level getLoggingLevel() {
        return logger.getLoggerLevel();
    }

    public static void shutdown()
    {
        logger.getLoggerForClass(BravaRa.class).entering(BravaRa.class.getName(), "shutdown");

        // Triggers JavaFX shutdown, which then calls stop().
        Platform.exit();
    }

    /**
     * Called when the app is exiting, attempt to close connection nicely
     */
    @Override
    public void stop() {
        // Controller is null if start() failed before the FXML loaded.
        if(controller != null)
            controller.shutdown();

        DeviceScan.getInstance().shutdown();

        logger.getLoggerForClass(BravaRa.class).exiting(BravaRa.class.getName(), "stop");
    }

    private static ElsanoLogger logger = new ElsanoLogger();
}
