/*
 * A modal dialog for finding invoices by VIN, invoice number and date range, and then printing or
 * voiding the selected one. Search and void run in InvoiceSearchWorker and InvoiceVoidWorker,
 * which use this dialog's package-visible fields: they show and hide busyDialog, fill
 * invoiceTableModel, select rows in invoiceTable and read returnQtyCheckBox. Table selection
 * drives updateButtonsForRow, which enables the void button and sets the return-quantity box from
 * the chosen invoice. The void worker calls it again once a void completes. Every field the
 * workers use is set in the constructor, and busyDialog is assigned last.
 */
package com.velmerix.gui.invoice;

import com.github.lgooddatepicker.components.DatePicker;
import com.velmerix.AppUtils;
import com.velmerix.gui.api.StatusProgressDialog;
import com.velmerix.gui.components.BackgroundPanel;
import com.velmerix.gui.components.DecimalCellRenderer;
import com.velmerix.gui.components.HighlightCheckBox;
import com.velmerix.gui.components.MessageDialogs;
import com.velmerix.gui.components.Messages;
import com.velmerix.gui.components.WindowBounds;
import com.velmerix.gui.invoice2.InvoiceTableModel;
import com.velmerix.gui.invoice2.VoidAwareTable;
import com.velmerix.parts.Invoice;
import com.velmerix.parts.InvoiceSearchRequest;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.time.LocalDate;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InvoiceSearchDialog extends JDialog {

    /**
     * Package-visible so both worker classes log their failures through this logger.
     */
    static final Logger LOG = LoggerFactory.getLogger(InvoiceSearchDialog.class);
    /**
     * Shown by the workers while they run and passed to the print action's PDF call; it stays null
     * until the end of the constructor.
     */
    StatusProgressDialog busyDialog;
    private BackgroundPanel criteriaPanel;
    private BackgroundPanel footerPanel;
    private BackgroundPanel actionPanel;
    private BackgroundPanel historyPanel;
    private JButton voidButton;
    private JButton printButton;
    /**
     * Sent in each void request as the return-quantity flag and read again when the void result is
     * interpreted.
     */
    JCheckBox returnQtyCheckBox;
    InvoiceTableModel invoiceTableModel;
    JTable invoiceTable;
    private JTextField vinField;
    /**
     * Both pickers are created with the fields, so each date listener in the constructor can read
     * the other picker.
     */
    private DatePicker startDatePicker = new DatePicker();
    private DatePicker endDatePicker = new DatePicker();

    public InvoiceSearchDialog(JFrame owner, String title) {
        super(owner, title, true);
        ResourceBundle bundle = Messages.getBundle();

        setIconImage(AppUtils.loadDefaultIcon(getClass()).getImage());
        setLayout(new BorderLayout());

        criteriaPanel = new BackgroundPanel();
        criteriaPanel.setLayout(new GridBagLayout());

        JLabel vinLabel = new JLabel(bundle.getString("lb_vin") + ":");
        vinField = new JTextField(20);
        JLabel invoiceDateLabel = new JLabel(bundle.getString("lb_inv_date_range") + " - ");
        JLabel invoiceNumberLabel = new JLabel(bundle.getString("lb_inv_number") + ":");
        JTextField invoiceNumberField = new JTextField(20);
        // Only digits may be typed into the invoice number field
        invoiceNumberField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                char c = e.getKeyChar();
                if (!Character.isDigit(c)) {
                    e.consume();
                }
            }
        });

        // Rejects a start date later than the end date by clearing the start. For example, a start
        // on the 10th with an end on the 5th shows a message and empties the start. The clear
        // fires this listener again with a null date, which passes the check.
        startDatePicker.addDateChangeListener(e -> {
            if (startDatePicker.getDate() != null && endDatePicker.getDate() != null && endDatePicker.getDate().isBefore(startDatePicker.getDate())) {
                JOptionPane.showMessageDialog(this, bundle.getString("ms_start_before_end"));
                startDatePicker.clear();
            }
        });
        // The same rule applies from the end picker's side: an end date before the start is
        // cleared instead.
        endDatePicker.addDateChangeListener(e -> {
            if (startDatePicker.getDate() != null && endDatePicker.getDate() != null && endDatePicker.getDate().isBefore(startDatePicker.getDate())) {
                JOptionPane.showMessageDialog(this, bundle.getString("ms_end_after_start"));
                endDatePicker.clear();
            }
        });

        JButton clearButton = new JButton(bundle.getString("bt_clear"));
        JButton searchButton = new JButton(bundle.getString("tp_search"));
        // Clears the dates to null rather than back to the default three-day range, so a search
        // right after Clear needs a VIN, an invoice number or new dates.
        clearButton.addActionListener(e -> {
            vinField.setText("");
            startDatePicker.setDate(null);
            endDatePicker.setDate(null);
            invoiceNumberField.setText("");
        });

        // Validates in order: the invoice number must be empty or digits only, at least one
        // criterion must be present, and the number must fit in a long. Only then is the search
        // handed to a background worker.
        searchButton.addActionListener(e -> {
            // Trimming first means an entry of only spaces counts as empty rather than failing the
            // digits check.
            invoiceNumberField.setText(invoiceNumberField.getText().trim());
            if (!invoiceNumberField.getText().isEmpty() && !invoiceNumberField.getText().matches("\\d+")) {
                JOptionPane.showMessageDialog(this, bundle.getString("ms_invoice_num_number"));
                return;
            }

            try {
                vinField.setText(vinField.getText().trim());
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }

            // The date pickers start filled, so this message only appears after the user clears
            // them and leaves both text fields empty.
            if (vinField.getText().isEmpty() && startDatePicker.getDate() == null && endDatePicker.getDate() == null && invoiceNumberField.getText().isEmpty()) {
                JOptionPane.showMessageDialog(this, bundle.getString("ms_at_least_one_search"));
                return;
            }

            // An empty VIN is passed as an empty string and absent dates as null; the invoice
            // number is set only when present.
            InvoiceSearchRequest request = new InvoiceSearchRequest().setVin(vinField.getText()).setStartDate(startDatePicker.getDate()).setEndDate(endDatePicker.getDate());
            // A digits-only value can still overflow: "99999999999999999999" has 20 digits,
            // exceeds Long.MAX_VALUE and lands in the NumberFormatException branch.
            if (StringUtils.isNotBlank(invoiceNumberField.getText().trim())) {
                try {
                    request.setInvoiceNumber(Long.parseLong(invoiceNumberField.getText().trim()));
                } catch (NumberFormatException nfe) {
                    JOptionPane.showMessageDialog(this, bundle.getString("ms_error_parsing_invoice") + nfe.getMessage());
                    return;
                }
            }

            // The worker runs the search off the event thread and loads the results into
            // invoiceTableModel when it finishes.
            new InvoiceSearchWorker(this, bundle, request).execute();
        });

        footerPanel = new BackgroundPanel();
        actionPanel = new BackgroundPanel();
        historyPanel = new BackgroundPanel();

        // The left-aligned FlowLayout keeps the criteria grid at its preferred size in the top
        // left instead of stretching it across the dialog.
        JPanel criteriaWrapper = new BackgroundPanel(new FlowLayout(FlowLayout.LEFT));
        criteriaWrapper.add(criteriaPanel);

        JPanel mainContentPanel = new JPanel(new BorderLayout());
        mainContentPanel.add(criteriaWrapper, BorderLayout.NORTH);
        mainContentPanel.add(historyPanel, BorderLayout.CENTER);
        mainContentPanel.add(footerPanel, BorderLayout.SOUTH);

        // All content sits in one scroll pane, so it stays reachable when the window is smaller
        // than the content.
        JScrollPane scrollPane = new JScrollPane(mainContentPanel);
        add(scrollPane, BorderLayout.CENTER);

        // The empty border is the outer part of each compound border, leaving 15 pixels between
        // the panel edge and its titled frame.
        int padding = 15;
        Border padded = BorderFactory.createEmptyBorder(padding, padding, padding, padding);
        Border titled = BorderFactory.createTitledBorder("");
        footerPanel.setBorder(BorderFactory.createCompoundBorder(padded, titled));
        footerPanel.setLayout(new GridBagLayout());
        Border titledHistoryPanel = BorderFactory.createTitledBorder(bundle.getString("lb_history"));
        historyPanel.setBorder(BorderFactory.createCompoundBorder(padded, titledHistoryPanel));

        GridBagConstraints gbc = new GridBagConstraints();
        Insets inputFieldInsets = new Insets(5, 0, 5, 15);
        Insets inputFieldInsetsWiderLeft = new Insets(5, 15, 5, 0);
        Insets inputFieldInsetsWider = new Insets(5, 15, 5, 15);

        // The criteria grid has three rows: VIN and invoice number, then the from and to dates,
        // then the Clear and Search buttons. One gbc is reused, and its position is advanced
        // between adds.
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = inputFieldInsetsWiderLeft;
        BackgroundPanel vinPanel = new BackgroundPanel();
        vinPanel.setLayout(new FlowLayout());
        vinPanel.add(vinLabel);
        vinPanel.add(vinField);
        criteriaPanel.add(vinPanel, gbc);
        gbc.gridx++;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = inputFieldInsetsWiderLeft;

        BackgroundPanel invoiceNumberPanel = new BackgroundPanel();
        invoiceNumberPanel.setLayout(new FlowLayout());
        invoiceNumberPanel.add(invoiceNumberLabel);
        invoiceNumberPanel.add(invoiceNumberField);
        criteriaPanel.add(invoiceNumberPanel, gbc);

        gbc.gridy++;
        gbc.gridx = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = inputFieldInsetsWiderLeft;
        BackgroundPanel rangeFromPanel = new BackgroundPanel();
        rangeFromPanel.setLayout(new FlowLayout());
        rangeFromPanel.add(invoiceDateLabel);
        rangeFromPanel.add(new JLabel("  " + bundle.getString("lb_range_from") + ":"));
        // The date text fields are disabled and not editable, so dates can only be picked through
        // the calendar button.
        startDatePicker.getComponentToggleCalendarButton().setEnabled(true);
        startDatePicker.getComponentDateTextField().setEnabled(false);
        startDatePicker.getComponentDateTextField().setEditable(false);
        // The start defaults to three days before today. The end picker is still empty at this
        // point, so the range listener does not react.
        startDatePicker.setDate(LocalDate.now().minusDays(3));
        rangeFromPanel.add(startDatePicker);
        criteriaPanel.add(rangeFromPanel, gbc);

        gbc.gridx++;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.insets = inputFieldInsetsWiderLeft;
        BackgroundPanel rangeToPanel = new BackgroundPanel();
        rangeToPanel.setLayout(new FlowLayout());
        rangeToPanel.add(new JLabel("  " + bundle.getString("lb_range_to") + ":"));
        endDatePicker.getComponentToggleCalendarButton().setEnabled(true);
        endDatePicker.getComponentDateTextField().setEnabled(false);
        endDatePicker.getComponentDateTextField().setEditable(false);
        // The end defaults to today, giving a default range of four days counting both ends.
        endDatePicker.setDate(LocalDate.now());
        rangeToPanel.add(endDatePicker);
        criteriaPanel.add(rangeToPanel, gbc);

        gbc.gridy++;
        gbc.gridx = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = inputFieldInsetsWiderLeft;
        BackgroundPanel searchButtonsPanel = new BackgroundPanel();
        searchButtonsPanel.setLayout(new FlowLayout());
        searchButtonsPanel.add(clearButton);
        searchButtonsPanel.add(searchButton);
        criteriaPanel.add(searchButtonsPanel, gbc);

        gbc.gridx = 0;
        gbc.gridy++;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = inputFieldInsetsWiderLeft;
        actionPanel.setLayout(new FlowLayout());
        printButton = new JButton(bundle.getString("btn_print_inv"));
        actionPanel.add(printButton, BorderLayout.WEST);
        actionPanel.add(new JLabel("      "));
        voidButton = new JButton(bundle.getString("btn_void_inv"));
        // Stays disabled until updateButtonsForRow sees a selected invoice that is not voided.
        voidButton.setEnabled(false);
        actionPanel.add(voidButton, BorderLayout.WEST);
        actionPanel.add(new JLabel("  "));
        returnQtyCheckBox = new HighlightCheckBox();
        returnQtyCheckBox.setText(bundle.getString("lb_return_qty"));
        actionPanel.add(returnQtyCheckBox);

        // The selected row index is passed straight to the model to fetch the invoice, and a null
        // invoice does nothing.
        printButton.addActionListener(e -> {
            if (invoiceTable.getSelectedRow() == -1) {
                JOptionPane.showMessageDialog(this, bundle.getString("ms_select_invoice_print"));
            } else {
                Invoice selectedInvoice = invoiceTableModel.getInvoice(invoiceTable.getSelectedRow());
                if (selectedInvoice != null) {
                    // The PDF opener receives the shared busy dialog along with the invoice's file
                    // name and description.
                    AppUtils.openInvoicePdfAsync(this, busyDialog, bundle, selectedInvoice, selectedInvoice.getEmsFileName(), true, selectedInvoice.getDescription());
                }
            }

        });

        // Voiding first asks for confirmation naming the invoice number, then runs
        // InvoiceVoidWorker, which reads returnQtyCheckBox for the return flag.
        voidButton.addActionListener(e -> {
            if (invoiceTable.getSelectedRow() == -1) {
                JOptionPane.showMessageDialog(this, bundle.getString("ms_select_invoice_void"));
            } else {
                Invoice selected = invoiceTableModel.getInvoice(invoiceTable.getSelectedRow());
                if (selected != null) {
                    int choice = JOptionPane.showConfirmDialog(this, bundle.getString("ms_confirm_void_invoice") + selected.getInvoiceNumber() + "?",
                            bundle.getString("tt_void_invoice"), JOptionPane.YES_NO_OPTION);
                    if (choice == JOptionPane.YES_OPTION) {
                        new InvoiceVoidWorker(this, bundle, selected).execute();
                    }
                }
            }
        });

        footerPanel.add(actionPanel, gbc);

        // The model must exist before the table and the column renderers, because the column
        // indices come from its columns.
        invoiceTableModel = new InvoiceTableModel();
        invoiceTable = new VoidAwareTable(invoiceTableModel);
        TableColumnModel columnModel = invoiceTable.getColumnModel();
        // Columns 7, 9 and 10 of the column model get a decimal renderer. These indices follow
        // InvoiceTableModel's column order, so reordering its columns means updating them here.
        TableColumn column = columnModel.getColumn(7);
        column.setCellRenderer(new DecimalCellRenderer());
        column = columnModel.getColumn(9);
        column.setCellRenderer(new DecimalCellRenderer());
        column = columnModel.getColumn(10);
        column.setCellRenderer(new DecimalCellRenderer());

        // Events with getValueIsAdjusting true are skipped, so the buttons update once per
        // finished selection rather than on every drag step.
        invoiceTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if (!e.getValueIsAdjusting()) {
                    int selectedRow = invoiceTable.getSelectedRow();
                    updateButtonsForRow(selectedRow);
                }
            }
        });

        historyPanel.setLayout(new BorderLayout());
        historyPanel.add(new JScrollPane(invoiceTable), BorderLayout.CENTER);

        add(scrollPane, BorderLayout.CENTER);

        // The 1100 by 900 size is also the minimum, and restoreBounds may then replace the
        // position and size with saved bounds.
        Dimension size = new Dimension(1100, 900);
        setSize(size);
        setMinimumSize(size);
        setLocationRelativeTo(owner);

        WindowBounds.restoreBounds(this);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // Assigned last; the workers and the print action that use it can only be triggered once
        // the dialog is shown.
        busyDialog = MessageDialogs.getStatusDialog();
    }

    /**
     * Called from the selection listener and by InvoiceVoidWorker after a void. A row of -1
     * (nothing selected) leaves the button and the checkbox as they were.
     */
    final void updateButtonsForRow(int row) {
        if (row != -1) {
            Invoice selected = invoiceTableModel.getInvoice(row);
            // A missing or already voided invoice cannot be voided again, so the button is
            // disabled and the return box cleared.
            if (selected == null || selected.isVoided()) {
                voidButton.setEnabled(false);
                returnQtyCheckBox.setSelected(false);
            } else {
                voidButton.setEnabled(true);

                // The box mirrors whether the invoice reduced stock: a reduced quantity of 2
                // checks it and 0 clears it. The user can still change it before voiding.
                if (selected.getReducedQty() == 0) {
                    returnQtyCheckBox.setSelected(false);
                } else {
                   returnQtyCheckBox.setSelected(true);
                }
            }
        }
    }

}
