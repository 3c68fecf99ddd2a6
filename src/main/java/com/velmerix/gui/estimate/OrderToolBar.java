/*
 * Builds a Swing toolbar for the order panel whose buttons send bulk line actions, RO number and
 * estimate id checks, apply, cancel, push, reset and PDF export to an OrderActions data source and
 * an OrderLinesView listener. Two flags, dirty and locked, together with the data source's
 * adjusted state, decide in updateButtons which action buttons are enabled or visible. A hidden
 * check combo lists the parts types, with an ALL row first, and refresh passes the checked types
 * to the listener. A PDF chooser uploads an EMS PDF through the shared SearchState services,
 * patches matching dealer-ordered parts and starts an upload task. The listener must be set
 * through setListener before reset or the PDF locator is used.
 */
package com.velmerix.gui.estimate;

import com.velmerix.AppUtils;
import com.velmerix.SearchState;
import com.velmerix.gui.ResultsView;
import com.velmerix.gui.components.CheckComboBox;
import com.velmerix.gui.components.CheckComboItem;
import com.velmerix.gui.components.Messages;
import com.velmerix.gui.components.Refreshable;
import com.velmerix.parts.EmsPdfData;
import com.velmerix.parts.PartsItemDto;
import com.velmerix.parts.PartsType;
import com.velmerix.parts.PartsTypeHelper;
import com.velmerix.sync.EmsUploadTask;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Toolbar for the order panel.
 */
public class OrderToolBar extends JToolBar implements SelectionControls, Refreshable {

    private static final Logger log = LoggerFactory.getLogger(OrderToolBar.class);

    private JButton cancelButton;
    private JButton pushButton;
    private JButton resetButton;
    private JButton pdfButton;
    private JButton applyButton;
    /**
     * recalcButton is not created in the constructor, so updateButtons null-checks it before each
     * use.
     */
    private JButton recalcButton;

    private ResourceBundle messages;

    /**
     * Set from the constructor and replaceable through setDataSource; updateButtons and
     * refreshState read this field.
     */
    private OrderActions dataSource;
    /**
     * Set after construction through setListener; the handlers read this field at click time, so
     * they see whichever listener is current.
     */
    private OrderLinesView listener;

    /**
     * Both flags start false; refreshState always gives them the same value, while markDirty and
     * setLocked change only one, which is how cancel and push can become enabled.
     */
    private boolean dirty = false;
    private boolean locked = false;

    private List<PartsType> partsTypes;
    private CheckComboBox typeCombo;
    /**
     * Index 0 is the ALL row and index i+1 holds the description of partsTypes element i; refresh
     * reads the check state directly from these items.
     */
    private CheckComboItem[] typeRows;
    private ResultsView owner;

    private JButton excludeAllButton;
    private JButton includeAllButton;
    private JButton noOrderAllButton;
    private JButton supplementButton;
    private JButton oemOnlyButton;
    private JButton restoreButton;

    /**
     * Creates the toolbar and wires its buttons.
     *
     * @param partsTypes the available parts types
     * @param dataSource the order actions callback
     * @param owner the parent results view
     */
    public OrderToolBar(List<PartsType> partsTypes, OrderActions dataSource, ResultsView owner) {
        messages = Messages.getBundle();
        this.owner = owner;
        this.partsTypes = partsTypes;
        this.dataSource = dataSource;

        setBorder(BorderFactory.createEtchedBorder());

        // Create and add all new buttons
        includeAllButton = new JButton(messages.getString("lb_change_all_nc_incl"));
        includeAllButton.setToolTipText(messages.getString("tp_change_all"));
        excludeAllButton = new JButton(messages.getString("lb_all_nc"));
        excludeAllButton.setToolTipText(messages.getString("tp_not_to_change_all"));
        
        // Configure and add include all button
        includeAllButton.setHorizontalAlignment(SwingConstants.CENTER);
        includeAllButton.setMargin(new Insets(2, 2, 2, 2));
        includeAllButton.setIconTextGap(0);
        includeAllButton.setHorizontalTextPosition(SwingConstants.CENTER);
        includeAllButton.setContentAreaFilled(true);
        includeAllButton.setBorderPainted(true);
        includeAllButton.setFocusPainted(true);
        includeAllButton.setBackground(new Color(230, 240, 255));
        // Enabled only when SearchState.allowIncludeAll is true at construction; nothing in this
        // class re-reads that flag later.
        includeAllButton.setEnabled(SearchState.allowIncludeAll);
        // Inside the constructor, dataSource names the parameter, not the field, so this handler
        // and the others built here keep calling the object passed to the constructor even after
        // setDataSource.
        includeAllButton.addActionListener(e -> {
            if (dataSource != null) {
                if (SearchState.confirmIncludeAll) {
                    // Show confirmation dialog only if enabled
                    Object[] options = {messages.getString("ms_continue"), messages.getString("ms_cancel")};
                    // With custom options the dialog returns the chosen index: 0 for continue, 1
                    // for cancel and CLOSED_OPTION (-1) when the window is closed; cancel is the
                    // preselected default.
                    int result = JOptionPane.showOptionDialog(
                        OrderToolBar.this,
                        messages.getString("ms_include_all_warning"),
                        messages.getString("tt_confirmation"),
                        JOptionPane.OK_CANCEL_OPTION,
                        JOptionPane.WARNING_MESSAGE,
                        null,
                        options,
                        options[1]
                    );
                    // YES_OPTION equals 0, so only the first option, continue, runs the change.
                    if (result == JOptionPane.YES_OPTION) {
                        dataSource.changeAllNcToInclude();
                    }
                } else {
                    dataSource.changeAllNcToInclude();
                }
            }
        });
        add(includeAllButton);
        
        // Configure and add exclude all button
        excludeAllButton.setHorizontalAlignment(SwingConstants.CENTER);
        excludeAllButton.setMargin(new Insets(2, 2, 2, 2));
        excludeAllButton.setIconTextGap(0);
        excludeAllButton.setHorizontalTextPosition(SwingConstants.CENTER);
        excludeAllButton.setContentAreaFilled(true);
        excludeAllButton.setBorderPainted(true);
        excludeAllButton.setFocusPainted(true);
        excludeAllButton.setBackground(new Color(230, 240, 255));
        excludeAllButton.addActionListener(e -> {
            if (dataSource != null) {
                dataSource.setAllNotToChange();
            }
        });
        add(excludeAllButton);
        
        // Create and configure new buttons
        noOrderAllButton = new JButton(messages.getString("lb_all_no"));
        noOrderAllButton.setToolTipText(messages.getString("tp_not_to_order_all"));
        noOrderAllButton.setHorizontalAlignment(SwingConstants.CENTER);
        noOrderAllButton.setMargin(new Insets(2, 2, 2, 2));
        noOrderAllButton.setIconTextGap(0);
        noOrderAllButton.setHorizontalTextPosition(SwingConstants.CENTER);
        noOrderAllButton.setContentAreaFilled(true);
        noOrderAllButton.setBorderPainted(true);
        noOrderAllButton.setFocusPainted(true);
        noOrderAllButton.setBackground(new Color(230, 240, 255));
        noOrderAllButton.addActionListener(e -> {
            if (dataSource != null) {
                dataSource.setAllNotToOrder();
            }
        });
        add(noOrderAllButton);
        
        supplementButton = new JButton(messages.getString("lb_supplement"));
        supplementButton.setToolTipText(messages.getString("tp_supplement"));
        supplementButton.setHorizontalAlignment(SwingConstants.CENTER);
        supplementButton.setMargin(new Insets(2, 2, 2, 2));
        supplementButton.setIconTextGap(0);
        supplementButton.setHorizontalTextPosition(SwingConstants.CENTER);
        supplementButton.setContentAreaFilled(true);
        supplementButton.setBorderPainted(true);
        supplementButton.setFocusPainted(true);
        supplementButton.setBackground(new Color(230, 240, 255));
        supplementButton.addActionListener(e -> {
            if (dataSource != null) {
                dataSource.toggleSupplement();
            }
        });
        add(supplementButton);

        oemOnlyButton = new JButton(messages.getString("lb_oem_only"));
        oemOnlyButton.setToolTipText(messages.getString("tp_oem_only"));
        oemOnlyButton.setHorizontalAlignment(SwingConstants.CENTER);
        oemOnlyButton.setMargin(new Insets(2, 2, 2, 2));
        oemOnlyButton.setIconTextGap(0);
        oemOnlyButton.setHorizontalTextPosition(SwingConstants.CENTER);
        oemOnlyButton.setContentAreaFilled(true);
        oemOnlyButton.setBorderPainted(true);
        oemOnlyButton.setFocusPainted(true);
        oemOnlyButton.setBackground(new Color(230, 240, 255));
        // Visibility follows SearchState.oemOnlyEnabled here, and updateOemVisibility re-reads it
        // later.
        oemOnlyButton.setVisible(SearchState.oemOnlyEnabled);
        oemOnlyButton.addActionListener(e -> {
            if (dataSource != null) {
                dataSource.orderOemOnly();
            }
        });
        add(oemOnlyButton);
        
        // Add restore button
        restoreButton = new JButton(messages.getString("lb_restore"));
        restoreButton.setToolTipText(messages.getString("tp_restore"));
        restoreButton.setHorizontalAlignment(SwingConstants.CENTER);
        restoreButton.setMargin(new Insets(2, 2, 2, 2));
        restoreButton.setIconTextGap(0);
        restoreButton.setHorizontalTextPosition(SwingConstants.CENTER);
        restoreButton.setContentAreaFilled(true);
        restoreButton.setBorderPainted(true);
        restoreButton.setFocusPainted(true);
        restoreButton.setBackground(new Color(230, 240, 255));
        restoreButton.addActionListener(e -> {
            if (dataSource != null) {
                dataSource.restoreLines();
            }
        });
        add(restoreButton);
        
        addSeparator();

        // Must run before the combo is built, because it fills the typeRows array that the combo
        // takes.
        buildTypeRows(partsTypes);

        typeCombo = new CheckComboBox(typeRows);
        typeCombo.setVisible(false);
        // Caps the maximum size at the preferred size so the toolbar layout cannot stretch the
        // combo.
        typeCombo.setMaximumSize(typeCombo.getPreferredSize());
        add(typeCombo);

        addSeparator();

        // Passes the toolbar itself, which implements SelectionControls and Refreshable, as the
        // combo's selection listener.
        typeCombo.addSelectionListener(this);

        // PDF File Locator Button
        JButton locatePdfButton = new JButton();
        locatePdfButton.setToolTipText(messages.getString("tp_locate_pdf"));
        // Each icon is scaled to 16 by 16 pixels with smooth scaling, so all toolbar icons share
        // one size.
        locatePdfButton.setIcon(new ImageIcon(loadIcon("/images/emspdf.png").getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH)));
        locatePdfButton.addActionListener(e -> {
            // A null result means no file was chosen, and nothing is processed.
            File pdfFile = AppUtils.choosePdfFile(this, messages.getString("tt_pdf_file_filter"), messages);
            if (pdfFile != null) {
                processPdf(pdfFile);
            } 
        });
        add(locatePdfButton);

        addSeparator();

        applyButton = new JButton();
        applyButton.setToolTipText(messages.getString("tp_apply"));
        applyButton.setIcon(new ImageIcon(loadIcon("/images/apply.png").getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH)));
        add(applyButton);

        addSeparator();

        cancelButton = new JButton();
        cancelButton.setToolTipText(messages.getString("tp_cancel"));
        cancelButton.setIcon(new ImageIcon(loadIcon("/images/cancel.png").getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH)));
        add(cancelButton);

        addSeparator();

        pushButton = new JButton();
        pushButton.setToolTipText(messages.getString("tp_push"));
        pushButton.setIcon(new ImageIcon(loadIcon("/images/push.png").getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH)));
        add(pushButton);

        addSeparator();

        resetButton = new JButton();
        resetButton.setToolTipText(messages.getString("tp_reset"));
        resetButton.setIcon(new ImageIcon(loadIcon("/images/reset.png").getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH)));
        add(resetButton);

        addSeparator();

        pdfButton = new JButton();
        pdfButton.setToolTipText(messages.getString("tp_pdf"));
        pdfButton.setIcon(new ImageIcon(loadIcon("/images/pdf.png").getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH)));
        add(pdfButton);

        // Sets the starting state from dirty=false and locked=false: apply enabled, cancel and
        // push disabled, and reset hidden unless the data source already reports adjusted.
        updateButtons();

        applyButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The RO number is checked first; when it is blank the user is told, focus moves
                // to its field and nothing is applied.
                if (StringUtils.isBlank(dataSource.getRoNumber())) {
                    JOptionPane.showMessageDialog(null, messages.getString("ms_ro_empty"));
                    dataSource.focusRoNumber();
                    return;
                }
                // The RO number is applied before the estimate id is checked, so a blank estimate
                // id still leaves the RO number applied.
                dataSource.applyRoNumber();
                if (StringUtils.isBlank(dataSource.getEstimateId())) {
                    JOptionPane.showMessageDialog(null, messages.getString("ms_est_id_empty"));
                    dataSource.focusEstimateId();
                    return;
                }
                dataSource.applyEstimateId();
                if (listener != null) {
                    Double amount = dataSource.getDiscount();
                    // A null discount ends the handler after both ids are applied; without a
                    // listener it also ends after the ids.
                    if (amount == null) return;
                    listener.applyDiscount(amount);
                }
            }
        });

        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Lets the listener redraw its view, then clears dirty and recomputes the buttons,
                // so apply comes back and cancel and push turn off.
                if (listener != null) {
                    listener.refreshView();
                    dirty  = false;
                    updateButtons();
                }
            }
        });

        pushButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (StringUtils.isBlank(dataSource.getRoNumber())) {
                    JOptionPane.showMessageDialog(null, messages.getString("ms_ro_empty"));
                    dataSource.focusRoNumber();
                    return;
                }
                dataSource.applyRoNumber();
                if (StringUtils.isBlank(dataSource.getEstimateId())) {
                    JOptionPane.showMessageDialog(null, messages.getString("ms_est_id_empty"));
                    dataSource.focusEstimateId();
                    return;
                }
                dataSource.applyEstimateId();
                // Uses the same validation order as apply, so the RO number is applied even when
                // the estimate id check stops the push.
                if (listener != null) {
                    listener.push(false);
                }
            }
        });

        resetButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Requires a listener to be set; after the adjusted state is cleared and changes
                // are discarded, every type row is reselected and focus moves to the combo.
                if (dataSource != null) {
                    dataSource.clearAdjusted();
                    listener.discardChanges();
                    typeCombo.selectAll();
                    typeCombo.grabFocus();
                }
            }
        });

        pdfButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Export needs both a listener and a data source; the listener receives the data
                // source's current estimation.
                if (listener != null && dataSource != null) {
                    listener.exportPdf(dataSource.getEstimation());
                }
            }
        });
    }

  /**
   * Marks the toolbar as dirty.
   */
@Override
public void markDirty() {
        // Sets dirty without touching locked, so with locked false and no adjusted state cancel
        // and push become enabled and apply is disabled.
        dirty = true;
        updateButtons();
        // The listener is notified only after the buttons have been updated.
        if (listener != null) listener.onPricesApplied();
    }

    /**
     * Builds checkbox rows for parts types.
     *
     * @param partsTypes list of parts types
     */
    private void buildTypeRows(List<PartsType> partsTypes) {
        // One slot more than the types for the leading ALL row; three types give four rows, ALL
        // plus each description, and an empty list gives only ALL.
        String[] vals = new String[partsTypes.size() + 1];
        vals[0] = "ALL";
        Boolean[] checked = new Boolean[vals.length];
        // Every row, ALL included, starts checked.
        checked[0] = true;
        int ndx = 1;
        for (PartsType pt : partsTypes) {
            vals[ndx] = pt.getDesc();
            checked[ndx] = true;
            ndx += 1;
        }
        typeRows = new CheckComboItem[vals.length];
        for (int row = 0; row < vals.length; ++row) typeRows[row] = new CheckComboItem(vals[row], checked[row]);
    }

    /**
     * Loads an icon resource by path.
     *
     * @param filename icon resource name
     * @return loaded icon
     */
    public ImageIcon loadIcon(String filename) {
        // Resolves the name as a classpath resource relative to this class; a leading slash makes
        // it absolute, as in the icon paths used above.
        URL imageUrl = getClass().getResource(filename);
        // A missing resource is logged by name before the icon is built.
        if (imageUrl == null) log.error("Unable to load image: {}", filename);
        return new ImageIcon(imageUrl);
    }

    /**
     * Updates internal flags based on current state.
     *
     * @param processed true when the estimate has been processed
     */
    @Override
    public void refreshState(boolean processed) {
        // dirty and locked get the same value, true when processed or when the data source is
        // adjusted; processed=false with no data source gives both false.
        dirty = (processed || (dataSource != null && dataSource.isAdjusted()));
        locked = (processed || (dataSource != null && dataSource.isAdjusted()));
        updateButtons();
    }

    /**
     * Returns selected parts types.
     *
     * @return selection pair
     */
    @Override
    public Pair<List<String>, List<PartsType>> getSelection() {
        List<String> selectedValues = typeCombo.getSelectedValues();
        // Each selected description is mapped back to a PartsType by PartsTypeHelper.getByDesc,
        // and both lists keep the combo's order.
        List<PartsType> selectedTypes = selectedValues.stream().map(value -> PartsTypeHelper.getByDesc(value)).toList();
        return new ImmutablePair<>(selectedValues, selectedTypes);
    }

    /**
     * Locks or unlocks the toolbar.
     *
     * @param locked true to lock
     */
    @Override
    public void setLocked(boolean locked) {
        // Only stores the flag; the buttons reflect it at the next updateButtons call, such as
        // from markDirty, and refreshState overwrites it.
        this.locked = locked;
    }

    /**
     * Sets the order lines listener.
     *
     * @param orderLinesListener listener to set
     */
    public void setListener(OrderLinesView orderLinesListener) {
        this.listener = orderLinesListener;
    }

    /**
     * Sets the data source for toolbar actions.
     *
     * @param dataSource data source to set
     */
    public void setDataSource(OrderActions dataSource) {
        // The button handlers built in the constructor keep the constructor's data source, so a
        // new one here affects only updateButtons, refreshState and refresh.
        this.dataSource = dataSource;
    }

    private void updateButtons() {
        // The adjusted branch takes priority: once the data source reports adjusted, reset is
        // shown and the other action buttons are disabled, whatever dirty and locked hold.
        if (dataSource == null || !dataSource.isAdjusted()) {
            // Here apply is the inverse of dirty, and cancel and push need dirty with locked
            // false; dirty=true with locked=false gives apply off and cancel and push on.
            applyButton.setEnabled(!dirty);
            if (recalcButton != null) recalcButton.setEnabled(dirty);
            cancelButton.setEnabled(dirty && !locked);
            pushButton.setEnabled(dirty && !locked);
            resetButton.setVisible(false);
        } else {
            resetButton.setVisible(true);
            applyButton.setEnabled(false);
            if (recalcButton != null) recalcButton.setEnabled(false);
            cancelButton.setEnabled(false);
            pushButton.setEnabled(false);
        }
    }

    /**
     * Returns whether the toolbar is dirty.
     *
     * @return true if dirty
     */
    public boolean isDirty() {
        return dirty;
    }

    /**
     * Returns whether the toolbar is locked.
     *
     * @return true if locked
     */
    public boolean isLocked() {
        return locked;
    }

    /**
     * Refreshes the toolbar state from selections.
     */
    @Override
    public void refresh() {
        if (listener != null) {
            // Sends only checked rows other than ALL, converted from description to PartsType, so
            // the ALL row's own state never reaches the listener.
            listener.setPartsTypes(Arrays.stream(typeRows)
                    .filter(t -> t.getState() && !t.getItemId().equals("ALL"))
                    .map(t -> PartsTypeHelper.getByDesc(t.getItemId())).toList());
        }
        // Then recomputes both flags as not processed, which leaves them true only when the data
        // source is adjusted.
        refreshState(false);
    }


    /**
     * Only the include-all button is sized; width 120 gives a fixed 116-pixel width at the
     * button's current preferred height.
     */
    public void setButtonWidth(int width) {
        if (includeAllButton != null) {
            // Pin the button to the given width, minus a small margin
            Dimension size = new Dimension(width - 4, includeAllButton.getPreferredSize().height);
            includeAllButton.setPreferredSize(size);
            includeAllButton.setMinimumSize(size);
            includeAllButton.setMaximumSize(size);
            
            includeAllButton.setAlignmentX(JComponent.LEFT_ALIGNMENT);
            
            // Use a left-aligned flow layout so the fixed size is respected
            setLayout(new FlowLayout(FlowLayout.LEFT, 2, 0));
            
            // Reinforce sizing by revalidating
            includeAllButton.revalidate();
            
            // Force revalidation and repaint of the entire toolbar
            revalidate();
            repaint();
        }
    }

    // Method to process the selected PDF file
    private void processPdf(File selectedFile) {
        // The key is the full path of the listener's current estimation, so a listener must be
        // set; the key indexes both vehicleDtos and pdfDataByKey.
        String key = AppUtils.getFullPath(listener.getEstimation());

        // If there is no cached vehicle data for the key, the estimate is reported as expired and
        // nothing is uploaded.
        if (!SearchState.vehicleDtos.containsKey(key)) {
            JOptionPane.showMessageDialog(null, messages.getString("ms_file_expired"), messages.getString("tt_error"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        log.info("Processing PDF file: {}", selectedFile.getAbsolutePath());
        try {
            // Parse the PDF and store the result by key
            Map<Integer, EmsPdfData> pdfDataMap = SearchState.matchService.uploadEmsPdf(SearchState.shopId, SearchState.orgId, SearchState.vendorId, selectedFile);
            SearchState.pdfDataByKey.put(key, pdfDataMap);

            // An empty result, or vehicle data that is no longer cached, is reported as expired
            // after the map has already been stored.
            if (!pdfDataMap.isEmpty() && SearchState.vehicleDtos.containsKey(key)) {
                List<PartsItemDto> parts = SearchState.vehicleDtos.get(key).getPartsItemList();

                // Fill in dealer-ordered items that match by line number and description.
                for (EmsPdfData data : pdfDataMap.values()) {
                    // A part matches when its line number equals the PDF line, its part number
                    // reads ORDER FROM DEALER and its description equals the PDF's ignoring case;
                    // only the first match for each PDF entry is changed.
                    parts.stream()
                            .filter(part -> part.getLineNumber() == data.getLineNumber().intValue() && 
                                            part.getPartsNum().equalsIgnoreCase("ORDER FROM DEALER") &&
                                            part.getDesc().equalsIgnoreCase(data.getDescription()))
                            .findFirst()
                            .ifPresent(part -> {
                                // The descriptions already match ignoring case, so this only
                                // adopts the PDF's casing, while the part number is replaced by
                                // the PDF's.
                                part.setDesc(data.getDescription());
                                part.setPartsNum(data.getPartNumber());
                                log.info("Updated item: Line {} | Part Number: {} | Description: {}", data.getLineNumber(), data.getPartNumber(), data.getDescription());
                            });
                }

                SearchState.vehicleDtos.get(key).setAllowDuplicate(true);
                SearchState.vehicleDtos.get(key).setIsActive(true);

                // Apply PDF data to the table model to update the UI
                LineItemTableModel model = listener.getModel();
                // The model applies the PDF map itself, and fireTableDataChanged tells attached
                // tables that every row may have changed.
                model.applyPdfData(pdfDataMap);
                model.fireTableDataChanged();

                // The upload task is started only after the cached data and the table model have
                // been updated.
                new EmsUploadTask(model, key).execute();

            } else {
                JOptionPane.showMessageDialog(null, messages.getString("ms_file_expired"), messages.getString("tt_error"), JOptionPane.ERROR_MESSAGE);
            }
        } catch (Exception e) {
            // Any exception from the upload or the matching is logged by its message and shown to
            // the user, appended to the error text.
            log.error("Error processing PDF file: {}", e.getMessage());
            JOptionPane.showMessageDialog(null, messages.getString("ms_error_processing_pdf") + e.getMessage(), messages.getString("tt_error"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Updates the visibility of the OEM Only button based on oemOnlyEnabled property
     */
    public void updateOemVisibility() {
        // Re-reads the shared flag and revalidates, so the toolbar reflows around the shown or
        // hidden button.
        if (oemOnlyButton != null) {
            oemOnlyButton.setVisible(SearchState.oemOnlyEnabled);
            revalidate();
            repaint();
        }
    }
}
