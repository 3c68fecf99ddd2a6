/*
 * Saves and restores a window's position and size in user preferences under the node
 * "partskickui/bounds". Restoring also installs listeners that write the current bounds whenever
 * the window is hidden, closing or closed, so the next restore with the same key reuses them.
 */
package com.velmerix.gui.components;

import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.prefs.Preferences;

public class WindowBounds {

    public static void restoreBounds(Window window) {
        // Keys on the simple class name, so all windows of one class share one stored entry.
        restoreBounds(window, window.getClass().getSimpleName());
    }
    
    public static void restoreBounds(Window window, String key) {

        Preferences prefs = Preferences.userRoot().node("partskickui").node("bounds");
        String xkey = key + "_x";
        String ykey = key + "_y";
        String wkey = key + "_w";
        String hkey = key + "_h";
        // -1 stands for nothing stored; for example, a stored width with no height leaves the size
        // unchanged.
        int x = prefs.getInt(xkey, -1);
        int y = prefs.getInt(ykey, -1);
        int w = prefs.getInt(wkey, -1);
        int h = prefs.getInt(hkey, -1);
        if (w != -1 && h != -1) window.setSize(w, h);
        // Location is restored separately from size, and only when both x and y are stored.
        if (x != -1 && y != -1) window.setLocation(x, y);
        
        window.addComponentListener(new ComponentAdapter() {
            
            @Override
            public void componentHidden(ComponentEvent e) {
                saveBounds(window, prefs, xkey, ykey, wkey, hkey);
            }

        });  
        
        window.addWindowListener(new WindowAdapter() {
            
            @Override
            public void windowClosing(WindowEvent e) {
                saveBounds(window, prefs, xkey, ykey, wkey, hkey);
            }

            @Override
            public void windowClosed(WindowEvent e) {
                saveBounds(window, prefs, xkey, ykey, wkey, hkey);
            }

        });
    }
    
    
    private static void saveBounds(Window window, Preferences prefs, String xkey, String ykey, String wkey, String hkey) {
        // If x or y is below -10000, nothing is written and the previously stored bounds are kept.
        if (window.getX() < -10000 || window.getY() < -10000) return;
        prefs.putInt(xkey, window.getX());
        prefs.putInt(ykey, window.getY());
        prefs.putInt(wkey, window.getWidth());
        prefs.putInt(hkey, window.getHeight());
    }

}
