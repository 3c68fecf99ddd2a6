/*
 * Callback that receives a String key through onMatchesLoaded.
 */
package com.velmerix.gui.estimate;

public interface StatusListener {
    void onMatchesLoaded(String key);
}
