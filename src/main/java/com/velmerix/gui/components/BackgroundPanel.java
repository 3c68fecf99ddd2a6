/*
 * Panels that start with a background colour: the application default, or one passed in, with an
 * optional layout manager.
 */
package com.velmerix.gui.components;

import com.velmerix.AppUtils;

import java.awt.Color;
import java.awt.LayoutManager;

import javax.swing.JPanel;

public class BackgroundPanel extends JPanel {

    public BackgroundPanel() {
        setBackground(AppUtils.DEFAULT_COLOR);
    }
    
    public BackgroundPanel(Color c) {
        setBackground(c);
    }
    
    public BackgroundPanel(LayoutManager layoutManager) {
        super(layoutManager);
        setBackground(AppUtils.DEFAULT_COLOR);
    }
    
}
