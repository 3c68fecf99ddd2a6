package com.velmerix.gui.components;

import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * Custom button to show an image icon instead of plain buttons.
 *
 */
public class IconButton extends JButton {
    /**
     * Constructor
     * @param icon Image to put into the button
     */
    public IconButton(ImageIcon icon) {
        super(icon);
        // remove internal borders and background
        this.setBorderPainted(false);
        // Also hides the focus rectangle, so only the icon is drawn after the button is clicked.
        this.setFocusPainted(false);
        this.setContentAreaFilled(false);
    }
}
