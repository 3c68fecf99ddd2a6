/*
 * Combo box whose rows act as check boxes: choosing a row flips that item's state instead of
 * keeping it selected. The row "ALL" at index 0 sets every item to its own new state, and any
 * other toggle recomputes "ALL" from the rest. After each toggle or selectAll, every registered
 * Refreshable is refreshed, so callers can read getSelectedValues again.
 */
package com.velmerix.gui.components;

import com.velmerix.parts.PartsTypeHelper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JPanel;

public class CheckComboBox extends JComboBox implements ActionListener {

    /**
     * Holds the same item objects as the combo's model, so states changed through getItemAt are
     * seen here by getSelectedValues and containsTargetType.
     */
    private CheckComboItem[] items;
    private List<Refreshable> selectionListeners = new ArrayList<>();
    
    public CheckComboBox(CheckComboItem[] objects) {
        super(objects);
        items = objects;
        setRenderer(new CheckBoxItemRenderer());
        addActionListener(this);
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        JComboBox combo = (JComboBox)ev.getSource();
        CheckComboItem currentItem = (CheckComboItem)combo.getSelectedItem();
        CheckBoxItemRenderer renderer = (CheckBoxItemRenderer)combo.getRenderer();
        // The new state is the item's old state negated, and the shared renderer box is set to it
        // first so the "ALL" branch can copy it to every row.
        boolean state = !currentItem.state;
        renderer.checkBox.setSelected(state);
        currentItem.state = state;
        if (currentItem.itemId.equals("ALL")) {
            for (int i = 0; i < getItemCount(); i++) {
                CheckComboItem item = (CheckComboItem)getItemAt(i);
                item.state = renderer.checkBox.isSelected();
            }
        }
        else {
            // Example: with ALL, A and B all unchecked, ticking B leaves A false, so ALL stays
            // false; ticking A afterwards makes ALL true.
            boolean allSelected = true;
            for (int i = 1; i < getItemCount(); i++) {
                CheckComboItem item = (CheckComboItem)getItemAt(i);
                allSelected = allSelected && item.state;
            }
            CheckComboItem all = (CheckComboItem)combo.getItemAt(0);
            all.state = allSelected;
        }
        // Puts the displayed selection back on the first row, leaving the toggled item unselected.
        combo.setSelectedIndex(0);
        if (selectionListeners.size() > 0)
            selectionListeners.forEach(f -> f.refresh());
    }

    /**
     * Only acts when the first item is "ALL"; listeners are refreshed either way.
     */
    public void selectAll() {
        if (items[0].itemId.equals("ALL"))
            for (int i = 0; i < getItemCount(); i++) {
                CheckComboItem item = (CheckComboItem)getItemAt(i);
                item.state = true;
            }
        if (selectionListeners.size() > 0)
            selectionListeners.forEach(f -> f.refresh());
    }
    
    public void addSelectionListener(Refreshable f) {
        selectionListeners.add(f);
    }
    
    private JPanel wrapInPanel() {
        JPanel panel = new JPanel();
        panel.add(this);
        return panel;
    }

    public CheckComboItem[] getItems() {
        return items;
    }

    /**
     * Checked item ids in array order, leaving out "ALL" regardless of case.
     */
    public List<String> getSelectedValues() {
        return Arrays.stream(items)
            .filter(q -> q.getState() && !q.getItemId().equalsIgnoreCase("ALL"))
            .map(q -> q.getItemId())
            .toList();
    }
    /**
     * True when any checked item's id equals the description of PartsTypeHelper's target type.
     */
    public boolean containsTargetType() {
        return Arrays.stream(items)
                            .anyMatch(q -> q.getState() && q.getItemId().equals(PartsTypeHelper.getTargetType().getDesc()));
    }
    
}
