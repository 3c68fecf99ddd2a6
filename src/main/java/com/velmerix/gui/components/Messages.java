/*
 * Holds one shared ResourceBundle in a static field, null until setBundle is called.
 */
package com.velmerix.gui.components;

import java.util.ResourceBundle;

public class Messages {
    private static ResourceBundle bundle;

    public static ResourceBundle getBundle() { return bundle; }
    public static void setBundle(ResourceBundle b) { bundle = b; }
}
