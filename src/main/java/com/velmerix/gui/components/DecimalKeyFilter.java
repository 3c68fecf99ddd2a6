/*
 * Key listener for a JTextField that lets through only digits, one decimal point and backspace.
 */
package com.velmerix.gui.components;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;

public class DecimalKeyFilter extends KeyAdapter {

    public DecimalKeyFilter() {}
    
    @Override
    public void keyTyped(KeyEvent ev) {
        char c = ev.getKeyChar();
        String text = ((JTextField)ev.getSource()).getText();
        if (Character.isDigit(c) || 
            (c == '.') ||
             c == KeyEvent.VK_BACK_SPACE) {}
        else {
            // Any other character is consumed so it never reaches the field.
            ev.consume();
            return;
        }
        // A second point is blocked, for example typing '.' into "12.5".
        if ((c == '.') && text.contains("."))
            ev.consume();
    }
    
}
