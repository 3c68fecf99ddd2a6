/*
 * Key listener that passes only digit and backspace characters to its component.
 */
package com.velmerix.gui.components;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

public class IntegerKeyFilter extends KeyAdapter {

    public IntegerKeyFilter() {}

    @Override
    public void keyTyped(KeyEvent ev) {
        char c = ev.getKeyChar();
        if (!Character.isDigit(c) && c != KeyEvent.VK_BACK_SPACE) {
            // Consuming the event stops the typed character from being inserted.
            ev.consume();
        }
    }

}
