/*
 * Builds the toolbar above the estimate list and turns each user action into a call on the
 * EstimateActions listener. The type and source combos call filterEstimates with both selected
 * labels, and the sort combo and direction button call sortEstimates. The refresh button calls
 * refreshEstimates with two stored preference values, and the search button calls searchEstimates.
 * The combos get their initial selection before any listener is attached, so building the toolbar
 * fires no callbacks. The callbacks use the listener field without a null check, so setListener
 * has to run before the user touches any control.
 */
package com.velmerix.gui;

import com.velmerix.AppUtils;
import com.velmerix.estimate.EstimationColumns;
import com.velmerix.gui.components.Messages;
import com.velmerix.gui.dialogs.EmsSettingsDialog;
import com.velmerix.ui.EmsSource;
import com.velmerix.ui.EmsSourceHelper;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JToolBar;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileListToolbar extends JToolBar implements ToolbarView {
  private static final Logger log = LoggerFactory.getLogger(FileListToolbar.class);
  private JButton refreshButton;
  private JComboBox typeCombo;
  private JComboBox sourceCombo;
  private JComboBox sortCombo;
  private JLabel fileCountLabel;
  private ResourceBundle bundle;
  private EstimateActions listener;
  private EstimationColumns sortOptions;
  /**
   * Holds 0 or 1. It starts at 1, which shows the tp_order_change_asc tooltip text, and the
   * direction button flips it.
   */
  private int sortDirection = 1;
  private Preferences prefs = AppUtils.getDbPrefs(AppUtils.isSystemWideInstall());
  private JTextField searchField;
  private JButton searchButton;

  public FileListToolbar() {
    bundle = Messages.getBundle();
    sortOptions = new EstimationColumns();

    setBorder(BorderFactory.createEtchedBorder());

    refreshButton = new JButton();
    refreshButton.setIcon(loadIcon("/images/Refresh16.gif"));
    refreshButton.setToolTipText(bundle.getString("tp_refresh"));
    add(refreshButton);

    addSeparator();

    // The first entry is the literal "All", not a bundle string, and the filter callback passes
    // whichever label is shown.
    String[] typeOptions = new String[] {"All", bundle.getString("lb_new"), bundle.getString("lb_adjusted")};
    typeCombo = new JComboBox(typeOptions);
    typeCombo.setSelectedIndex(0);
    // Capping the maximum size at the preferred size stops the toolbar's layout from stretching
    // the combo over spare width; the source and sort combos do the same.
    typeCombo.setMaximumSize(typeCombo.getPreferredSize());
    typeCombo.setToolTipText(bundle.getString("tp_type"));
    add(typeCombo);

    List<String> sources = new ArrayList<String>();
    sources.add("All");
    // Only sources with a non-blank export path are offered after "All". The list is read once
    // here, so a source added later appears only in a newly built toolbar.
    sources.addAll(EmsSourceHelper.getAllSources().stream()
            .filter(s -> StringUtils.isNotBlank(s.getExportPath())).map(EmsSource::getName)
            .toList());
    String[] sourceVals = sources.toArray(new String[sources.size()]);

    sourceCombo = new JComboBox(sourceVals);
    sourceCombo.setSelectedIndex(0);
    sourceCombo.setToolTipText(bundle.getString("tp_source"));
    sourceCombo.setMaximumSize(sourceCombo.getPreferredSize());
    add(sourceCombo);

    fileCountLabel = new JLabel(bundle.getString("lb_files"));
    addSeparator();
    add(fileCountLabel);

    addSeparator();
    add(new JLabel(bundle.getString("lb_order_by")));
    // The combo's positions follow the iteration order of the column-name map's values, and the
    // selected position is what sortEstimates receives as the column index.
    String[] options = sortOptions.getColumnNames().values().toArray(new String[]{});
    sortCombo = new JComboBox(options);
    sortCombo.setSelectedIndex(0);
    sortCombo.setMaximumSize(sortCombo.getPreferredSize());
    sortCombo.setToolTipText(bundle.getString("tp_order"));
    add(sortCombo);
    JButton sortDirectionButton = new JButton();
    Image img = loadIcon("/images/up-down-icon-16.jpg").getImage() ;
    // Scaling to 16 by 16 pixels gives the button a fixed icon size whatever the size of the
    // source image.
    Image newimg = img.getScaledInstance(16, 16,  java.awt.Image.SCALE_SMOOTH) ;
    sortDirectionButton.setIcon(new ImageIcon(newimg));
    sortDirectionButton.setToolTipText(((sortDirection == 0) ? bundle.getString("tp_order_change_desc") : bundle.getString("tp_order_change_asc")) + sortCombo.getSelectedItem());
    add(sortDirectionButton);

    addSeparator();
    addSeparator();
    addSeparator();

    searchField = new JTextField();
    searchField.setSize(searchField.getPreferredSize());

    add(searchField);

    // add search icon
    searchButton = new JButton();
    searchButton.setIcon(new ImageIcon(loadIcon("/images/search.png").getImage()
            .getScaledInstance(16, 16,  java.awt.Image.SCALE_SMOOTH)));
    searchButton.setToolTipText(bundle.getString("tp_search"));

    add(searchButton);

    typeCombo.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        listener.filterEstimates(
          (String) typeCombo.getSelectedItem(),
          (String) sourceCombo.getSelectedItem());
      }
    });

    sourceCombo.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        listener.filterEstimates(
          (String) typeCombo.getSelectedItem(),
          (String) sourceCombo.getSelectedItem());
      }
    });

    ActionListener sortListener = new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        // Only the direction button toggles the direction; choosing another sort column keeps the
        // current one. Starting from 1, one click gives 0 and the call sortEstimates(index, 0).
        if (e.getSource() instanceof JButton && e.getSource() == sortDirectionButton) {
          if (sortDirection == 0) {
            sortDirection = 1;
          } else {
            sortDirection = 0;
          }
        }

        // Rebuilt on every sort action because the tooltip ends with the name of the currently
        // selected column.
        sortDirectionButton.setToolTipText(((sortDirection == 0) ? bundle.getString("tp_order_change_desc") : bundle.getString("tp_order_change_asc")) + sortCombo.getSelectedItem());

        listener.sortEstimates(sortCombo.getSelectedIndex(), sortDirection);
      }
    };

    sortCombo.addActionListener(sortListener);
    sortDirectionButton.addActionListener(sortListener);

    refreshButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        // The preferences are read at click time, with 0 when a key is absent, so a changed
        // setting applies to the next refresh without rebuilding the toolbar.
        listener.refreshEstimates(
                prefs.getInt(EmsSettingsDialog.AUTO_RS_KEY, 0),
                prefs.getInt(EmsSettingsDialog.AUTO_RT_KEY, 0)
        );
      }
    });

    searchButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        // Blank or whitespace-only input does nothing. Otherwise the trimmed text and the sort
        // column index are passed, but not the sort direction.
        if (StringUtils.isNotBlank(searchField.getText())) {
          listener.searchEstimates(searchField.getText().trim(), sortCombo.getSelectedIndex());
        }
      }
    });
  }

  public ImageIcon loadIcon(String path) {
    URL url = getClass().getResource(path);

    if (url == null) {
      log.error("Unable to load image: {}", path);
    }

    return new ImageIcon(url);
  }

  /**
   * @param listener the listener to set
   */
  public void setListener(EstimateActions listener) {
    this.listener = listener;
  }

  /**
   * @param fileCount the fileCount to set
   */
  public void setFileCount(int fileCount) {
    // The count goes before the label text, so 12 shows as 12, a space, then the lb_files text.
    fileCountLabel.setText(fileCount + " " + bundle.getString("lb_files"));
  }

  /**
   * @param source the source to set
   */
  public void setSource(String source) {
    // JComboBox fires its action listeners on setSelectedItem, so this also calls filterEstimates.
    // A value not in the list leaves the selection unchanged.
    this.sourceCombo.setSelectedItem(source);
  }

  /**
   * @return the source
   */
  public String getSource() {
    return sourceCombo.getSelectedItem().toString();
  }

  /**
   * @param sortIndex the sortIndex to set
   */
  public void setSortIndex(int sortIndex) {
    // Selecting an index fires the sort listener, which calls sortEstimates with the current
    // direction. JComboBox throws IllegalArgumentException for an index past the last option.
    this.sortCombo.setSelectedIndex(sortIndex);
  }

  /**
   * @return the sortIndex
   */
  public int getSortIndex() {
    return sortCombo.getSelectedIndex();
  }

  /**
   * @param sortDiection the sortDiection to set
   */
  public void setSortDirection(int sortDiection) {
    // Only stores the value: unlike the button, it neither updates the tooltip nor triggers a
    // sort.
    this.sortDirection = sortDiection;
  }

  /**
   * @return the sortDiection
   */
  public int getSortDirection() {
    return sortDirection;
  }

  /**
   * @return the type
   */
  public String getType() {
    return typeCombo.getSelectedItem().toString();
  }
}
