package com.velmerix.gui.estimate;

public interface StatusListener {
    void onMessage(String message);
}
