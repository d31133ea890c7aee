/*
 * Draws the method box's entries with one shared label whose colors, font, text and tool tip are
 * reset on every call. Group titles, made by getComboMenuSeparator and recognized by
 * isMenuSeparatorItem through their private type, show bold in the disabled label color. Methods
 * show in plain type after one space of indent.
 */
package net.cyvedex.nettool.tools.httpclient.controller;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

class AddressBarMethodComboBoxRenderer implements ListCellRenderer {
    private static class ComboSeparator {
        private String text;

        private ComboSeparator(String text) {
            this.text = text;
        }

        public String toString() {
            return text;
        }
    }

    private JLabel label;

    static ComboSeparator getComboMenuSeparator(String title) {
        return new ComboSeparator(title);
    }

    AddressBarMethodComboBoxRenderer() {
        label = new JLabel();
        label.setOpaque(true);
        label.setBorder(new EmptyBorder(2, 2, 2, 2));
    }

    public Component getListCellRendererComponent(JList list, Object value,
            int index, boolean isSelected, boolean cellHasFocus) {
        if (isSelected) {
            label.setBackground(list.getSelectionBackground());
            label.setForeground(list.getSelectionForeground());
        } else {
            label.setBackground(list.getBackground());
            label.setForeground(list.getForeground());
        }

        label.setFont(list.getFont());
        if (value instanceof ComboSeparator) {
            // Group titles keep the list background even when selected, so they never show
            // selection colors.
            label.setBackground(list.getBackground());

            label.setForeground(UIManager.getColor("Label.disabledForeground"));
            label.setText(value == null ? "" : value.toString());
            label.setFont(label.getFont().deriveFont(Font.BOLD));

        } else {
            label.setText(value == null ? "" : " " + value.toString());
            // Fonts are derived from the list font on each call, so bold from a title never
            // carries over to the next row.
            label.setFont(label.getFont().deriveFont(Font.PLAIN));
        }

        // The tool tip repeats the shown text, including a method's leading space.
        label.setToolTipText(label.getText());
        return label;
    }

    static boolean isMenuSeparatorItem(Object o) {
        return (o instanceof ComboSeparator);
    }
}
