/*
 * Read-only Swing table model that shows a list of Estimation objects in three columns whose
 * headers come from the message bundle. setEstimates swaps the backing list and notifies
 * listeners, and each cell comes from a per-row getter on the estimate.
 */
package com.velmerix.gui;

import com.velmerix.estimate.Estimation;
import com.velmerix.gui.components.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.table.DefaultTableModel;

public class EstimateTableModel extends DefaultTableModel {
	private List<Estimation> estimates = new ArrayList<>();
	private String[] columnNames = new String[3];

	public EstimateTableModel() {
		ResourceBundle bundle = Messages.getBundle();
		columnNames[0] = bundle.getString("lb_vin_insurance");
		columnNames[1] = bundle.getString("lb_vehicle_info");
		columnNames[2] = bundle.getString("lb_ems");
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		return false;
	}

	@Override
	public String getColumnName(int col) {
		return columnNames[col];
	}

	/**
	 * The list is kept by reference; null is accepted and then shows as zero rows.
	 */
	public void setEstimates(List<Estimation> estimates) {
		this.estimates = estimates;
		fireTableDataChanged();
	}

	@Override
	public int getColumnCount() {
		return 3; // numero de columnas
	}

	@Override
	public int getRowCount() {
		return estimates == null ? 0 : estimates.size();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// A row outside the list throws IndexOutOfBoundsException, and a list set to null throws
		// NullPointerException here.
		Estimation estimate = estimates.get(rowIndex);
		switch (columnIndex) {
		case 0:
			return estimate.getVinRow();
		case 1:
			return estimate.getVehicleRow();
		case 2:
			return estimate.getFileRow();
		default:
			return null;
		}
	}

	public Estimation getEstimate(int rowIndex) {
		return estimates.get(rowIndex);
	}

}
