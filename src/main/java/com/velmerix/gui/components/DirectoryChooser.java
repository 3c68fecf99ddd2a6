/*
 * Swing file chooser preset so the user can select only directories.
 */
package com.velmerix.gui.components;

import javax.swing.JFileChooser;

/**
 * File chooser that picks directories only.
 */
public class DirectoryChooser extends JFileChooser {

    public DirectoryChooser() {
        super();
        setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        // Hides the all-files filter option.
        setAcceptAllFileFilterUsed(false);
    }

}
