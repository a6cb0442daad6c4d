/*
 * Holds the main window's loader, root, stage, scene and the application icon for other windows to
 * use.
 */
package bravaRa;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Dialog;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public class StageHolder {
  public final FXMLLoader mainLoader;
  public final Parent mainRoot;
  public final Stage mainStage;
  public final Scene mainScene;
  public final Image CtIcon;
  public StageHolder(FXMLLoader mainLoader, Parent mainRoot, Stage mainStage, Scene mainScene) {
    this.mainLoader = mainLoader;
    this.mainRoot = mainRoot;
    this.mainStage = mainStage;
    this.mainScene = mainScene;
    CtIcon = new Image(this.getClass().getResourceAsStream("/icons/CableTester.png"));
  }
  
  public static void setDialogIcon(Dialog dialog) {
    // The dialog pane must already be in a scene that has a window, or this lookup fails.
    Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
    stage.getIcons().add(BravaRa.getHolder().CtIcon);
  }
}
