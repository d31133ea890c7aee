package net.cyvedex.swing;

import java.awt.Color;

public class UIResources {
//TODO: is there a generic Java color definition somewhere for generic success and error colors?
	public static final Color COLOR_GREEN_PALE = new Color(232, 255, 232);
	public static final Color COLOR_RED_PALE   = new Color(255, 232, 232);

}
