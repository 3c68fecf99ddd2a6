/*
 * Shows a modal form that collects a client identifier, a workstation name and an install key,
 * then registers the workstation through VelmeRixApiClient and ends the process on success. The
 * client identifier comes from one of two places: a free-text field, which fillFields pre-fills
 * with a masked key, or a combo box that setOptions swaps into the same grid cell. getSelectedOid
 * reads whichever of the two is currently in the layout. On submit, a masked value is mapped back
 * to the key kept in originalKey before the API call, and the registration listener is told of the
 * result before the process exits. Closing or cancelling ends the process only when exitOnClose
 * has been set.
 */
package com.velmerix.gui.registration;

import com.velmerix.AppUtils;
import com.velmerix.api.VelmeRixApiClient;
import com.velmerix.client.RegistrationClientOption;
import com.velmerix.common.License;
import com.velmerix.gui.components.BackgroundPanel;
import com.velmerix.gui.components.Messages;
import com.velmerix.gui.components.ResizingComboBox;
import com.velmerix.gui.components.WindowBounds;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The register handler calls the API synchronously inside the click, so the dialog does not
 * respond until registerWorkstation returns.
 */
public class RegistrationDialog extends JDialog
{
    private static final Logger log = LoggerFactory.getLogger(RegistrationDialog.class);
    /**
     * These are public and non-final, so any code can reassign them; the constructor does not read
     * them and forwards its own type argument unchanged.
     */
    public static String CLIENT_TYPE = "CLIENT";
    public static String STATION_TYPE = "STATION";
    public static String AUTO_SUB_TYPE = "AUTO_SUB";
    
    private JButton registerButton;
    private JButton cancelButton;
    private JTextField clientNameField;
    /**
     * Not in the layout until setOptions runs; whether it has a parent is what getSelectedOid uses
     * to choose between it and clientNameField.
     */
    private JComboBox<RegistrationClientOption> optionCombo;
    private JTextField wsNameField;
    private JTextField installKeyField;
    private String message;

    private JLabel messageLabel;
    /**
     * While false, the window's close box does nothing and Cancel only hides the dialog.
     */
    private boolean exitOnClose = false;
    private RegistrationListener listener;
    private VelmeRixApiClient licenseClient;
    /**
     * The unmasked client key last passed to fillFields, used to turn a masked entry back into the
     * real key on submit; it stays null until fillFields runs.
     */
    private String originalKey;

    /**
     * Builds the components and layout and wires the handlers; Register does nothing past its
     * validation until setListener has been called.
     */
    public RegistrationDialog(JFrame parent, String title, final String type, final VelmeRixApiClient client)
    {
        super(parent, title, true);

        this.licenseClient = client;
        ResourceBundle rb = Messages.getBundle();
        
        registerButton = new JButton(rb.getString("bt_register"));
        cancelButton = new JButton(rb.getString("bt_cancel"));
        clientNameField = new JTextField();
        optionCombo = new ResizingComboBox<>();
        wsNameField = new JTextField();
        installKeyField = new JTextField();
        // Shows each option by its name, falling back to its oid, rather than by its toString.
        optionCombo.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof RegistrationClientOption) {
                    setText(optionLabel((RegistrationClientOption) value));
                }
                return this;
            }
        });
        
        buildLayout(rb);
        
        registerButton.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Validation sees the untrimmed values, but isBlank treats whitespace-only input
                // as blank, so an entry of only spaces is rejected too.
                String oid = getSelectedOid();
                String wsName = wsNameField.getText();
                String key = installKeyField.getText();
                if(StringUtils.isBlank(oid) || StringUtils.isBlank(wsName))
                {
                    JOptionPane.showMessageDialog(null, rb.getString("ms_reg_info_error"));
                    return;
                }
                // Without a listener the click stops here, with no API call and no message.
                if(listener != null)
                {
                    String submittedOid = oid.trim();
                    // a masked value that still ends like the stored key stands for that key
                    if (submittedOid.contains("*") && originalKey != null && originalKey.length() > 4
                            && submittedOid.endsWith(originalKey.substring(originalKey.length() - 4))) {
                        // Example: fillFields("ABCDEFGH", ...) shows "****EFGH"; submitting that
                        // unchanged matches the last four characters "EFGH" and sends "ABCDEFGH".
                        // Keys of four characters or fewer are never masked, which is why the
                        // length check mirrors fillFields.
                        submittedOid = originalKey;
                    }
                    wsName = wsName.trim();
                    key = key.trim();
                    // The current epoch time in milliseconds is sent along with the request.
                    Long timestamp = System.currentTimeMillis();
                    Pair<Integer, String> apiResult = client.registerWorkstation(submittedOid, wsName, key, type, timestamp);
                    // Each success status shows its own message, notifies the listener and exits
                    // with status 0, so the second check is reached only when this one fails.
                    if(apiResult != null && apiResult.getLeft() != null && apiResult.getLeft().equals(License.wsCreated.getStatus()))
                    {
                        JOptionPane.showMessageDialog(null, rb.getString("ms_ws_created"));
                        listener.onRegistered(submittedOid, wsName);
                        System.exit(0);
                    }
                    if(apiResult != null && apiResult.getLeft() != null && apiResult.getLeft().equals(License.licensed.getStatus()))
                    {
                        JOptionPane.showMessageDialog(null, rb.getString("ms_register_success"));
                        listener.onRegistered(submittedOid, wsName);
                        System.exit(0);
                    } else {
                        String msg = rb.getString("ms_something_wrong");
                        if (apiResult != null && StringUtils.isNotBlank(apiResult.getRight())) {
                            msg = msg + "  \r\n" + "** " + apiResult.getRight() + " **";
                        }
                        JOptionPane.showMessageDialog(null, AppUtils.truncateDescription(msg));
                    }
                }
            }});
        // Hides the dialog in every case, then exits only if exitOnClose is set.
        cancelButton.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent ae) {
                setVisible(false);
                if(exitOnClose)
                    System.exit(0);
            }});

        final ActionListener cl = new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent ae) {
                if(exitOnClose)
                {
                    System.exit(0);
                }
            }
            };
        // With DO_NOTHING_ON_CLOSE the close box leaves the dialog open unless cl exits, so when
        // exitOnClose is false only Cancel or a successful registration dismisses it.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // cl never reads its event argument, so null is passed.
                cl.actionPerformed(null);
            }
        });

        // Default size and centering are applied first so that any bounds
        // WindowBounds.restoreBounds applies afterwards are not overwritten.
        setSize(700, 300);
        setLocationRelativeTo(parent);
        WindowBounds.restoreBounds(this);
    }

    /**
     * Lays out a four-row GridBag: client, workstation and install-key rows with right-aligned
     * labels and left-aligned fields, then a message row under the fields; Register and Cancel sit
     * right-aligned below.
     */
    private void buildLayout(ResourceBundle rb)
    {
        JPanel top = new BackgroundPanel();
        JPanel bottom = new BackgroundPanel();
        
        int edge = 15;
        
        top.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(edge, edge, edge, edge), 
                BorderFactory.createTitledBorder(rb.getString("lb_reg_info"))));
        top.setLayout(new GridBagLayout());
        GridBagConstraints cnsts = new GridBagConstraints();
        cnsts.gridy = 0;
        
        Insets labelInsets = new Insets(0, 0, 0, 15);
        Insets fieldInsets = new Insets(0, 0, 0, 0);
        cnsts.weightx = 1.0;
        cnsts.weighty = 1.0;
        cnsts.fill = GridBagConstraints.NONE;
        cnsts.gridx = 0;
        cnsts.anchor = GridBagConstraints.EAST;
        cnsts.insets = labelInsets;
        JLabel clientLabel = new JLabel(rb.getString("lb_client_name"));
        top.add(clientLabel, cnsts);

        Dimension labelPref = clientLabel.getPreferredSize();
        // Fields get a fixed width of 300 pixels and a height of one and a half times the label's
        // height, rounded; for example, a 15-pixel label gives Math.round(22.5) = 23.
        Dimension pref = new Dimension(300, Integer.parseInt(Long.toString(Math.round(labelPref.height * 1.5))));
        
        Font fieldFont = clientLabel.getFont();
        // Field text uses the label font, two points larger.
        Font panelFont = new Font(fieldFont.getFontName(), fieldFont.getStyle(), fieldFont.getSize() + 2);
        clientNameField.setFont(panelFont);
        clientNameField.setPreferredSize(pref);

        cnsts.gridx++;
        cnsts.anchor = GridBagConstraints.WEST;
        cnsts.insets = fieldInsets;
        top.add(clientNameField, cnsts);
        // The combo gets the same font and size now so that it fits the grid cell when setOptions
        // swaps it in for clientNameField.
        optionCombo.setFont(panelFont);
        optionCombo.setPreferredSize(pref);
        
        cnsts.gridy++;
        cnsts.weightx = 1.0;
        cnsts.weighty = 1.0;
        cnsts.fill = GridBagConstraints.NONE;
        cnsts.gridx = 0;
        cnsts.anchor = GridBagConstraints.EAST;
        cnsts.insets = labelInsets;
        top.add(new JLabel(rb.getString("lb_ws_name")), cnsts);

        wsNameField.setFont(panelFont);
        wsNameField.setPreferredSize(pref);
        cnsts.gridx++;
        cnsts.anchor = GridBagConstraints.WEST;
        cnsts.insets = fieldInsets;
        top.add(wsNameField, cnsts);
        
        cnsts.gridy++;
        cnsts.weightx = 1.0;
        cnsts.weighty = 1.0;
        cnsts.fill = GridBagConstraints.NONE;
        cnsts.gridx = 0;
        cnsts.anchor = GridBagConstraints.EAST;
        cnsts.insets = labelInsets;
        top.add(new JLabel(rb.getString("lb_install_key")), cnsts);

        installKeyField.setFont(panelFont);
        installKeyField.setPreferredSize(pref);
        cnsts.gridx++;
        cnsts.anchor = GridBagConstraints.WEST;
        cnsts.insets = fieldInsets;
        top.add(installKeyField, cnsts);
        
        cnsts.gridy++;
        cnsts.weightx = 1.0;
        cnsts.weighty = 1.0;
        cnsts.fill = GridBagConstraints.NONE;
        // The message sits in the field column, anchored to the right edge of that cell.
        cnsts.gridx = 1;
        cnsts.anchor = GridBagConstraints.EAST;
        cnsts.insets = labelInsets;
        messageLabel = new JLabel();
        Font msgFont = new Font(Font.DIALOG, Font.BOLD, 14);
        messageLabel.setFont(msgFont);
        messageLabel.setForeground(Color.BLUE);
        top.add(messageLabel, cnsts);
      
        bottom.setLayout(new FlowLayout(FlowLayout.RIGHT));
        bottom.add(registerButton);
        bottom.add(cancelButton);

        cancelButton.getPreferredSize();
        
        setLayout(new BorderLayout());
        add(top, BorderLayout.CENTER);
        add(bottom, BorderLayout.SOUTH);
    }
    
    /**
     * Keeps the raw client key in originalKey and shows only its last four characters, with each
     * earlier character replaced by '*'; the install key is always cleared.
     */
    public void fillFields(String clientName, String wsName)
    {
        originalKey = clientName;
        // Null or blank keys, and keys of four characters or fewer, are shown unmasked.
        if (StringUtils.isNotBlank(clientName) && clientName.length() > 4) {
            StringBuilder maskedName = new StringBuilder()
                    .append("*".repeat(clientName.length() - 4))
                    .append(clientName.substring(clientName.length() - 4));
            clientName = maskedName.toString();
        }
        clientNameField.setText(clientName);
        clientNameField.repaint();
        wsNameField.setText(wsName);
        wsNameField.repaint();
        installKeyField.setText("");
        installKeyField.repaint();
    }

    /**
     * Fills a new model in list order, where a null list gives an empty combo, and leaves nothing
     * selected, so Register is refused until the user picks an option.
     */
    public void setOptions(List<RegistrationClientOption> options) {
        DefaultComboBoxModel<RegistrationClientOption> model = new DefaultComboBoxModel<>();
        if (options != null) {
            for (RegistrationClientOption option : options) {
                model.addElement(option);
            }
        }
        optionCombo.setModel(model);
        optionCombo.setSelectedIndex(-1);

        // the combo box takes the place of the client name field
        Container parent = clientNameField.getParent();
        // On the first call the text field is still in the panel and the combo takes its exact
        // constraints; on later calls the field is gone, so only the combo's panel is refreshed.
        if (parent != null) {
            // The cast holds because buildLayout gives the field's panel a GridBagLayout.
            GridBagConstraints constraints = ((GridBagLayout) parent.getLayout())
                    .getConstraints(clientNameField);
            parent.remove(clientNameField);
            parent.add(optionCombo, constraints);
        } else {
            parent = optionCombo.getParent();
        }
        if (parent != null) {
            parent.revalidate();
            parent.repaint();
        }
    }

    /**
     * Returns the combo's oid when the combo is in the layout, or an empty string if nothing is
     * selected; otherwise it returns the raw text of the client field, which may still be masked.
     */
    private String getSelectedOid() {
        if (optionCombo.getParent() != null) {
            RegistrationClientOption option = (RegistrationClientOption) optionCombo.getSelectedItem();
            return option == null ? "" : option.getOid();
        }
        return clientNameField.getText();
    }

    /**
     * Returns the name if it is non-blank, else the oid, else an empty string.
     */
    private String optionLabel(RegistrationClientOption option) {
        if (option == null) {
            return "";
        }
        if (StringUtils.isNotBlank(option.getName())) {
            return option.getName();
        }
        return StringUtils.defaultString(option.getOid());
    }

    public void setListener(RegistrationListener listener)
    {
        this.listener = listener;
    }
    public RegistrationListener getListener()
    {
        return listener;
    }
    
    /**
     * Read by Cancel and by the window-close handler.
     */
    public void setExitOnClose(boolean exitOnClose)
    {
        this.exitOnClose = exitOnClose;
    }
    
    /**
     * The text is embedded in HTML as given, so any tags in it are interpreted by the label; with
     * the field width set in buildLayout, the wrap width is 300 pixels.
     */
    public void setMessage(String str)
    {
        this.message = str;
        // wrapped at the width of the fields, so that they keep their place at the dialog's size
        this.messageLabel.setText("<html><body style=\"width: " + clientNameField.getPreferredSize().width + "px\">" + str + "</body></html>");
    }
}
