package com.velmerix.gui.api;

import com.velmerix.gui.components.Messages;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Dialog that displays a progress bar and a cancel button. When the dialog is cancelled, the registered {@link CancelListener} is notified.
 */
public class CancellableProgressDialog extends JDialog {
	
	private JButton cancelButton;
	private JProgressBar progressBar;
	private CancelListener listener;
	private ResourceBundle messages = Messages.getBundle();
	
   public CancellableProgressDialog(Window w, String title) {
            super(w, title, Dialog.ModalityType.APPLICATION_MODAL);
            cancelButton = new JButton(messages.getString("bt_cancel"));
            progressBar = new JProgressBar();

            progressBar.setStringPainted(true);
            this.setLayout(new FlowLayout());
            
            // Borrows the button's height so bar and button line up; the width is fixed at 400.
            Dimension size = cancelButton.getPreferredSize();
            size.width = 400;
            progressBar.setPreferredSize(size);
            
            this.add(progressBar);
            this.add(cancelButton);
            
            cancelButton.addActionListener(new ActionListener(){
                    public void actionPerformed(ActionEvent e) {
                    	if(listener != null) listener.onCancel();
                    }

            });
            
            // Closing the window only notifies the listener, which must hide the dialog itself, or
            // it stays open.
            this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            this.addWindowListener(new WindowAdapter() {
  			public void windowClosing(WindowEvent we) { 
  				if(listener != null) listener.onCancel();
  			} 
  		    });
            this.pack();
            this.setLocationRelativeTo(w);
    }

   public void setListener(CancelListener listener) {	   
	   this.listener = listener;
    }
    

    /**
	 * Sets the number of units of work for this progress bar. Useful for reusing the progress bar multiple times.
	 */
	public void setTotal(int totalWork) {
		// Leaves indeterminate mode so values set by setProgress are drawn.
		progressBar.setIndeterminate(false);
		progressBar.setMaximum(totalWork);
	}

	/**
	 * Indicates that the the dialog has nothing to show but some progress activity is going on.
	 */
	public void setIndeterminate(boolean value) {
		progressBar.setIndeterminate(value);
	}
	
	/**
	 * Sets the currently completed work. Specified progress should not be larger than the total work.
	 */
	public void setProgress(int worked) {
		// The maximum must be non-zero and 100 * worked must fit an int; e.g. worked 30 of maximum
		// 120 gives 25%.
		int percent = (100 * worked) / progressBar.getMaximum();
		progressBar.setString(String.format("%d%% " + messages.getString("ms_complete"), percent));
		progressBar.setValue(worked);
	}
	
	/**
	 * Deferred to the event thread, so callable from a worker; hiding first waits 500 ms on that
	 * thread, keeping the last progress visible while the UI is blocked.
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
				} else {
					// Only the value is reset; the previous percent text stays until the next
					// setProgress.
					progressBar.setValue(0);
				}
				
				CancellableProgressDialog.super.setVisible(visible);
			}
		};
		SwingUtilities.invokeLater(doRun);
	}
}
