/*
 * Text area that wraps lines at word boundaries, is not opaque and has an etched border.
 */
package com.velmerix.gui.components;

import java.awt.Color;

import javax.swing.JTextArea;
import javax.swing.border.EtchedBorder;

public class WrappingTextArea extends JTextArea {

    public WrappingTextArea() {
        super();
        setWrapStyleWord(true);
        setLineWrap(true);
        setOpaque(false);
        setBackground(Color.WHITE);
        setBorder(new EtchedBorder());
    }
    
}
