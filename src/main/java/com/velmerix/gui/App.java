/*
 * Builds the main window from the command-line arguments on the Swing event thread, rethrowing any
 * SQLException unchecked.
 */
package com.velmerix.gui;

import java.sql.SQLException;

import javax.swing.SwingUtilities;

public class App {

  public static void main(String[] args) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        try {
          new MainFrame(args);
        } catch (SQLException e) {
          throw new RuntimeException(e);
        }
      }
    });
  }
}
