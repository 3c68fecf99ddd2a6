package com.velmerix.gui.api;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class StatusProgressDialog extends JDialog {

	private JProgressBar progressBar = new JProgressBar();

	public StatusProgressDialog(Window w, String title) {
		super(w, title, Dialog.ModalityType.APPLICATION_MODAL);

		progressBar.setStringPainted(true);
		this.setLayout(new FlowLayout());

		// A plain button only supplies the bar's height; the width is fixed at 400.
		Dimension size = new JButton().getPreferredSize();
		size.width = 400;
		progressBar.setPreferredSize(size);

		this.add(progressBar);

		// Queued on the event thread, so it takes effect after construction.
		setIndeterminate(true);

		this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		this.pack();
		this.setLocationRelativeTo(w);
	}

	/**
	 * Indicates that the the dialog has nothing to show but some progress activity is going on. Like setVisible, it
	 * may be called from a worker thread: the change is made on the event thread.
	 */
	public void setIndeterminate(boolean value) {
		SwingUtilities.invokeLater(() -> progressBar.setIndeterminate(value));
	}

	/**
	 * Updates the status in the progress bar
	 */
	public void setStatusText(String text) {
		progressBar.setString(text);
	}

	/**
	 * Deferred to the event thread; hiding waits 500 ms there first, blocking the UI. The value is
	 * not reset on show.
	 */
	public void setVisible(final boolean visible) {
		Runnable doRun = new Runnable() {
			public void run() {
				if (!visible) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				StatusProgressDialog.super.setVisible(visible);
			}
		};
		SwingUtilities.invokeLater(doRun);
	}
}
