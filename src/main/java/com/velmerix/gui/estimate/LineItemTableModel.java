package com.velmerix.gui.estimate;

import com.velmerix.parts.EmsPdfData;
import com.velmerix.ui.LineItem;
import java.awt.Color;
import java.util.List;
import java.util.Map;
import javax.swing.JFrame;
import javax.swing.table.AbstractTableModel;
import org.apache.commons.lang3.tuple.Triple;

public class LineItemTableModel extends AbstractTableModel implements StatusListener {
    public LineItemTableModel(JFrame frame, OrderLinesView view) { }
    @Override public int getRowCount() { return 0; }
    @Override public int getColumnCount() { return 0; }
    @Override public Object getValueAt(int r, int c) { return null; }
    @Override public void setValueAt(Object v, int r, int c) { }
    @Override public void onMessage(String key) { }
    public Map<Integer, String> getQtyLabels() { return null; }
    public Map<Integer, String> getLineNotes() { return null; }
    public Map<Integer, Color> getRowColors() { return null; }
    public LineItem getLineItem(Integer lineNum) { return null; }
    public boolean isChanged(Integer lineNum) { return false; }
    public void clearChanged() { }
    public void setLineItems(List<LineItem> items) { }
    public void setListener(SelectionControls wizard) { }
    public void setEditMode(boolean edit) { }
    public void applyDiscount(List<String> types, Double discount) { }
    public Triple<Boolean, Map<Integer, LineItem>, String> commitChanges() { return null; }
    public List<LineItem> toOrderLines() { return null; }
    public void applyPdfData(Map<Integer, EmsPdfData> data) { }
}
