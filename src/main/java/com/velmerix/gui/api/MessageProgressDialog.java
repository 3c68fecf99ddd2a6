/*
 * Modal progress dialog over a fixed 0 to 100 range with no cancel control. Showing it displays
 * the start message and an empty bar, and hiding it displays the end message for a set delay
 * first. Callers report work with setProgress and status with setStatusText. setVisible queues its
 * work on the event thread, so shows and hides run in the order they were requested.
 */
package com.velmerix.gui.api;

import com.velmerix.gui.components.Messages;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class MessageProgressDialog extends JDialog {

	private JButton cancelButton;
	private JProgressBar progressBar;
	private ResourceBundle messages = Messages.getBundle();
	private String startMessage = "";
	private String endMessage = "";
	/**
	 * How long, in milliseconds, the end message stays on screen before the dialog hides.
	 */
	private final int delayMillis;

	public MessageProgressDialog(Window w, String title, String startMessage, String endMessage, int millisDelay) {
		super(w, title, Dialog.ModalityType.APPLICATION_MODAL);
		this.startMessage = startMessage;
		this.endMessage = endMessage;
		this.delayMillis = millisDelay;

		cancelButton = new JButton(messages.getString("bt_cancel"));
		progressBar = new JProgressBar(0, 100);

		progressBar.setStringPainted(true);
		this.setLayout(new FlowLayout());

		// The button is only used to size the progress bar
		Dimension size = cancelButton.getPreferredSize();
		size.width = 400;
		progressBar.setPreferredSize(size);

		this.add(progressBar);

		// The close box does nothing, so only setVisible(false) dismisses the dialog.
		this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		this.pack();
		this.setLocationRelativeTo(w);
	}

	/**
	 * Sets the currently completed work. Specified progress should not be larger than the total work.
	 */
	public void setProgress(int worked) {
		int percent = (100 * worked) / progressBar.getMaximum();
		// With the range fixed at 0 to 100, worked is read as a percentage; 40 fills the bar 40
		// percent.
		progressBar.setValue(worked);
	}

	/**
	 * Updates the status in the progress bar
	 */
	public void setStatusText(String text) {
		progressBar.setString(text);
	}

	public void setVisible(final boolean visible) {
		Runnable doRun = new Runnable() {
			public void run() {
				if (!visible) {
					progressBar.setString(endMessage);
					try {
						Thread.sleep(delayMillis);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					progressBar.setString(startMessage);
					// Resets the bar so a reused dialog starts from zero.
					progressBar.setValue(0);
				}

				MessageProgressDialog.super.setVisible(visible);
			}
		};
		SwingUtilities.invokeLater(doRun);
	}
}
