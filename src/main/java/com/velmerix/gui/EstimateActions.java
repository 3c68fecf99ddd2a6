/*
 * Operations callers use to filter, sort, reload and search the estimate list, plus a setter for
 * an EstimateDialog.
 */
package com.velmerix.gui;

import com.velmerix.gui.estimate.EstimateDialog;

public interface EstimateActions {
	void filterEstimates(String type, String source);
	void sortEstimates(int sortBy, int sortDirection);
	void refreshEstimates(Integer autoDeleteEmsDays, Integer autoDeleteAdjDays);
	void searchEstimates(String searchText, Integer column);

	void setEstimateDialog(EstimateDialog dialog);
}
