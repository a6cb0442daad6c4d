/*
 * Loads status images from classpath resources into an array indexed by RunTestState ordinal.
 * setStatus then shows the image for a given state in any ImageView, such as the Run Test button
 * icon and the status icon.
 */
package bravaRa;

import ctModel.RunTestState;

import java.io.IOException;
import java.net.URL;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

// *********************************************************************************************
// * StatusIcon
// * 
// * This class manages the icons for the Run Test button and status icon
// * 
// *********************************************************************************************
public class StatusIcon {
  Image[] icons;
  
  public StatusIcon() {
    // Images for run test button icon and status icon
    URL idle    = this.getClass().getResource("/icons/idle.png");
    URL running = this.getClass().getResource("/icons/running.png");
    URL complete= this.getClass().getResource("/icons/pass.png");
    URL busy    = this.getClass().getResource("/icons/busy.png");
    URL fail    = this.getClass().getResource("/icons/fail.png");
    URL warning = this.getClass().getResource("/icons/warning.png");
    
    // Collection of icons, indexed by RunTestState ordinal
    icons = new Image[RunTestState.values().length];
    
    // If opening a stream throws, the stack trace is printed and the entries after it stay null.
    try {
      icons[RunTestState.IDLE.ordinal()] = new Image(idle.openStream());
      icons[RunTestState.RUNNING.ordinal()] = new Image(running.openStream());
      icons[RunTestState.PASS.ordinal()] = new Image(complete.openStream());
      icons[RunTestState.BUSY.ordinal()] = new Image(busy.openStream());
      icons[RunTestState.FAIL.ordinal()] = new Image(fail.openStream());
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
  
  public void setStatus(ImageView view, RunTestState state) {
    view.setImage(icons[state.ordinal()]);
  }

}
