package com.velmerix.gui;

import com.velmerix.gui.estimate.EstimateDialog;

public interface EstimateActions {
	void filterEstimates(String type, String source);
	void sortEstimates(int sortBy, int sortDirection);
	void refreshEstimates(Integer estimateAge, Integer infiniti);
	void searchEstimates(String searchPattern, Integer searchScope);

	void setEstimateDialog(EstimateDialog dialog);
}
