package com.velmerix.gui.components;

import com.velmerix.AppUtils;

import javax.swing.JCheckBox;

/**
 * Highlights the background of a checkbox
 */
public class HighlightCheckBox extends JCheckBox{

	public HighlightCheckBox() {
		super();
		// Every instance starts with the shared default color as its background.
		setBackground(AppUtils.DEFAULT_COLOR);
	}
	
}
