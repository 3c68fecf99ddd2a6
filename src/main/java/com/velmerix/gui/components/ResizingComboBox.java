/*
 * Makes a combo box whose drop-down list widens to fit its longest entry, and whose tooltip shows
 * the selected item's text. Every constructor calls init, which registers the tooltip and adds a
 * popup listener. As the popup is about to open, the listener measures the list. Once the popup is
 * shown, it widens the popup menu, its parent container and any separate popup window to that
 * width.
 */
package com.velmerix.gui.components;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.ComboPopup;

public class ResizingComboBox<E> extends JComboBox<E> {
    public ResizingComboBox() {
        super();
        init();
    }
    public ResizingComboBox(ComboBoxModel<E> aModel) {
        super(aModel);
        init();
    }
    public ResizingComboBox(E[] items) {
        super(items);
        init();
    }
    public ResizingComboBox(Vector<E> items) {
        super(items);
        init();
    }
    private void init() {
        // Enable tooltips for the ComboBox itself
        ToolTipManager.sharedInstance().registerComponent(this);
        this.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(final PopupMenuEvent event) {
                JComboBox source = (JComboBox) event.getSource();
                // Accessible child 0 of a basic-style UI is its ComboPopup. With a UI that returns
                // anything else, the popup keeps its default size.
                Object o = source.getUI().getAccessibleChild(source, 0);
                if (!(o instanceof ComboPopup)) return;
                ComboPopup popup = (ComboPopup) o;
                JList list = popup.getList();
                JPopupMenu popupMenu = (JPopupMenu) popup;
                // trying to find out largest element
                // and setting popup menu size will be
                // largest element width + scroll bar width(approx.)
                int largestWidth = list.getPreferredSize().width + 30;
                // adjust width of combo dropdown menu
                int maxX = Math.max(source.getWidth(), largestWidth);
                // Example: a 120-pixel combo whose list prefers 200 pixels gets 230, that is 200
                // plus 30 for a scroll bar, while a 300-pixel combo keeps 300. The resizing is
                // queued on the event thread because the popup is not yet shown and sized when
                // this event fires.
                SwingUtilities.invokeLater(() -> {
                    var paren = popupMenu.getParent();
                    // Get the top-level window (frame)
                    Window window = SwingUtilities.getWindowAncestor(source);
                    Window popupWindow = SwingUtilities.getWindowAncestor(popupMenu);
                    Container ct = window instanceof RootPaneContainer ? ((RootPaneContainer) window).getContentPane() : null;
                    JScrollPane foundScroll = null;
                    for (Component c : popupMenu.getComponents()) {
                        if (c instanceof JScrollPane) {
                            foundScroll = (JScrollPane) c; break;
                        }
                    }
                    // Putting the scroll pane in the centre of a BorderLayout lets it stretch to
                    // the widened popup.
                    if (foundScroll != null) {
                        popupMenu.setLayout(new BorderLayout());
                        popupMenu.add(foundScroll, BorderLayout.CENTER);
                    }

                    // resize the popup menu to the computed width
                    popupMenu.setSize(maxX, popupMenu.getHeight());
                    popupMenu.setPreferredSize(new Dimension(maxX, popupMenu.getHeight()));
                    popupMenu.revalidate();
                    popupMenu.repaint();

                    // Resize the main container (if different from window)
                    if (paren != null && paren != window && paren != ct) {
                        // A parent that is neither the frame nor its content pane holds only the
                        // popup, and it is widened so the popup is not clipped.
                        paren.setSize(maxX, paren.getHeight());
                        paren.setPreferredSize(new Dimension(maxX, paren.getHeight()));
                        paren.revalidate();
                        paren.repaint();
                    }

                    // Resize the window if it's a heavyweight popup
                    if (popupWindow != null && popupWindow != window) {
                        // A popup in its own window, separate from the combo box's frame, needs
                        // that window widened too.
                        popupWindow.setSize(maxX, popupWindow.getHeight());
                        popupWindow.validate();
                        popupWindow.repaint();
                    }
                });
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                // noop
            }
            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
                // noop
            }
        });
    }

    @Override
    public String getToolTipText(MouseEvent e) {
        // Get the currently selected item
        Object selectedItem = getSelectedItem();
        // The selected item is drawn by the current renderer into a throwaway list, so the tooltip
        // shows the same text as the box. With no selection, the normal tooltip is used.
        if (selectedItem != null) {
            // Get the renderer and create a temporary component to extract text
            ListCellRenderer renderer = getRenderer();
            if (renderer != null) {
                // Create a temporary component to get the text representation
                Component c = renderer.getListCellRendererComponent(
                    new JList<>(getModel()), selectedItem, getSelectedIndex(), false, false);

                if (c instanceof JLabel) {
                    return ((JLabel) c).getText();
                }
            }

            // Fallback to toString() if renderer doesn't work
            return selectedItem.toString();
        }
        return super.getToolTipText(e);
    }

}
