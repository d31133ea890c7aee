package net.cyvedex.swing;

import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * Factory for the app's toolbar-style buttons; every button gets zero margins and no focus ring so
 * icons sit flush.
 */
public class ButtonFactory {
	private static final int DEFAULT_ICON_TEXT_GAP = 8;
	private static Insets ZERO_MARGIN = new Insets(0,0,0,0);
	Insets textIconButtonInsets = new Insets(2,4,1,4);
	private static boolean defaultIsFocusPainted = false;
	/**this button will be a blank, no text button with just an icon*/
	public static JButton getIconButton(String iconKey, String toolTipText) {
		ImageIcon icon = Icons.getIcon(iconKey);
		JButton button = new JButton(icon);
		button.setMargin(ZERO_MARGIN);
		button.setToolTipText(toolTipText);
		button.setBorderPainted(false);
		button.setFocusPainted(defaultIsFocusPainted);
		return button;
	}
	/**This button will be a text button with an icon that doesn't have a border*/
	public static JButton getIconTextButton(String iconKey, String text) {
		return getIconTextButton(iconKey, text, null, false);
	}
	/**This button will be a text button with an icon that doesn't have a border*/
	public static JButton getIconTextButton(String iconKey, String text, String toolTipText) {
		return getIconTextButton(iconKey, text, toolTipText, false);
	}
	/**This button will be a text button with a border*/
	public static JButton getIconTextBorderButton(String iconKey, String text, String toolTipText) {
		return getIconTextButton(iconKey, text, toolTipText, true);
	}
    /**
     * A null iconKey gives a text-only button; otherwise an unknown key still yields a button
     * whose icon is whatever Icons.getIcon returns, possibly null.
     */
    private static JButton getIconTextButton(String iconKey, String text, String toolTipText, boolean isBorderPainted) {
		JButton button = null;
		if (iconKey == null) {
			button = new JButton(text);
		} else {
			button = new JButton(text, Icons.getIcon(iconKey));
		}
		button.setMargin(ZERO_MARGIN);
		// Null tooltips are skipped so the button keeps no tooltip rather than an explicit null.
		if (toolTipText != null) {
			button.setToolTipText(toolTipText);
		}
		button.setBorderPainted(isBorderPainted);
		button.setFocusPainted(defaultIsFocusPainted);
		// Gap of 8 pixels between icon and text, applied only to text buttons.
		button.setIconTextGap(DEFAULT_ICON_TEXT_GAP);
		return button;
	}
}
