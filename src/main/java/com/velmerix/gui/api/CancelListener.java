/*
 * Callback CancellableProgressDialog invokes on its cancel button or window close.
 */
package com.velmerix.gui.api;

public interface CancelListener {
	public void onCancel();
}
