/*
 * Maps classpath resource paths to Swing icons and caches each icon after its first successful
 * load. Callers pass one of the path constants, or any other resource path, to getIcon. getIcon
 * checks the shared static map and falls back to loadNamedIcon on a miss. loadNamedIcon resolves
 * the path against this class, builds the icon and stores it under the same key. A failed load is
 * logged and returns null, and the failure is not cached.
 */
package net.cyvedex.swing;

import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

import net.cyvedex.nettool.Globals;

public class Icons {

	/**
	 * Each constant is an absolute resource path with a leading slash, so it is resolved from the
	 * classpath root rather than from this class's package; the string itself is also the cache
	 * key.
	 */
	public static final String ICON_RUN = "/org.eclipse.ant.ui/icons/full/elcl16/run_tool.gif";
	public static final String ICON_STOP = "/org.eclipse.debug.ui/icons/full/elcl16/terminate_co.gif";
	public static final String ICON_NEXT_DOWN = "/org.eclipse.team.ui/icons/full/elcl16/next_nav.gif";
	public static final String ICON_PREVIOUS_UP = "/org.eclipse.team.ui/icons/full/elcl16/prev_nav.gif";
	public static final String ICON_DELETE = "/org.eclipse.ui/icons/full/obj16/delete_obj.gif";
	public static final String ICON_REFRESH = "/org.eclipse.pde.ui/icons/elcl16/refresh.gif";
	public static final String ICON_SYNC_HORIZONTAL = "/org.eclipse.jdt.ui/icons/full/elcl16/synced.gif";
	public static final String ICON_PLUS = "/org.eclipse.jdt.ui/icons/full/obj16/add_correction.gif";
	public static final String ICON_REDO = "/org.eclipse.ui/icons/full/etool16/redo_edit.gif";
	public static final String ICON_REMOVE = "/org.eclipse.ant.ui/icons/full/elcl16/remove_co.gif";
	public static final String ICON_REMOVE_ALL = "/org.eclipse.ant.ui/icons/full/elcl16/removeall_co.gif";
	public static final String ICON_SAVE_AS = "/org.eclipse.ui/icons/full/etool16/saveas_edit.gif";
	public static final String ICON_SAVE_ALL = "/org.eclipse.ui/icons/full/etool16/saveall_edit.gif";
	public static final String ICON_SAVE = "/org.eclipse.ui/icons/full/etool16/save_edit.gif";
	public static final String ICON_FOLDER = "/org.eclipse.ui/icons/full/obj16/fldr_obj.gif";
	public static final String ICON_PERSPECTIVE = "/org.eclipse.ui/icons/full/eview16/default_persp.gif";
	public static final String ICON_RUN_DEBUG = "/org.eclipse.debug.ui/icons/full/obj16/rundebug.gif";
	public static final String ICON_RESUME = "/org.eclipse.debug.ui/icons/full/elcl16/resume_co.gif";
	public static final String ICON_TOGGLE_PANE = "/org.eclipse.debug.ui/icons/full/elcl16/toggledetailpane_co.gif";
	public static final String ICON_EDIT_COPY = "/org.eclipse.ui/icons/full/etool16/copy_edit.gif";
	public static final String ICON_EDIT_CUT = "/eclipse/org.eclipse.ui/icons/full/etool16/cut_edit.gif";
	public static final String ICON_EDIT_PASTE = "/org.eclipse.ui/icons/full/etool16/paste_edit.gif";
	public static final String ICON_QUESTION_MARK = "/org.eclipse.ui/icons/full/etool16/help_contents.gif";
	public static final String ICON_ERROR_WARNING = "/org.eclipse.jdt.ui/icons/full/eview16/errorwarning_tab.gif";
	public static final String ICON_ALERT = "/org.eclipse.pde.ui/icons/obj16/alert_obj.gif";
	public static final String ICON_BULB_SUCCESS = "/org.eclipse.jdt.ui/icons/full/obj16/quickassist_obj.gif";
	public static final String ICON_BULB_ERROR = "/org.eclipse.jdt.ui/icons/full/obj16/quickfix_error_obj.gif";
	public static final String ICON_BULB_WARNING = "/org.eclipse.jdt.ui/icons/full/obj16/quickfix_warning_obj.gif";
	public static final String ICON_THREAD_RUN = "/org.eclipse.debug.ui/icons/full/obj16/thread_obj.gif";
	public static final String ICON_TX_NEW = "/org.eclipse.jdt.ui/icons/full/obj16/file_obj.gif";
	/**
	 * Same path as ICON_EDIT_COPY, so both keys share one cached icon.
	 */
	public static final String ICON_TX_CLONE = "/org.eclipse.ui/icons/full/etool16/copy_edit.gif";
	public static final String ICON_GLOBE = "/org.eclipse.pde.ui/icons/obj16/discovery.gif";
	public static final String ICON_BINARY_DIGITS = "/org.eclipse.debug.ui/icons/full/obj16/genericregister_obj.gif";
	public static final String ICON_CHECKBOX = "/org.eclipse.pde.ui/icons/obj16/ok_st_obj.gif";
	public static final String ICON_FOLLOW_REDIRECT = "/org.eclipse.jdt.ui/icons/full/obj16/occ_read.gif";
	public static final String ICON_TABLE = "/org.eclipse.ui/icons/full/eview16/prop_ps.gif";
	public static final String ICON_JAR = "/org.eclipse.jdt.ui/icons/full/obj16/jar_obj.gif";
	public static final String ICON_PADLOCK = "/org.eclipse.ui/icons/full/progress/lockedstate.gif";
	public static final String ICON_CHAINLINK = "/org.eclipse.pde.ui/icons/obj16/link_obj.gif";
	public static final String ICON_PROXY = "/org.eclipse.jdt.ui/icons/full/obj16/correction_rename.gif";

	// cache of icons already loaded, keyed by resource path
	private static final Map<String, ImageIcon> map = new HashMap<>();

	/**
	 * Cannot be instantiated: all state and behavior are static.
	 */
	private Icons() {
	}
	
	/**
	 * Returns the cached icon, or loads it on a miss; null means loading failed. Because failures
	 * are not cached, every call with a bad key repeats the lookup and logs another warning.
	 */
	public static ImageIcon getIcon(String key) {
		ImageIcon icon = map.get(key);
		if (icon == null) {
			icon = loadNamedIcon(key);
		}
		return icon;
	}
	
	private static ImageIcon loadNamedIcon(String key) {
		ImageIcon icon;
		try {
			// The icon goes into the map only after this constructor returns without throwing.
			icon = new ImageIcon(Icons.class.getResource(key));
			map.put(key, icon);
		} catch (Exception e) {
			// Any exception from resolving or building the icon ends up here, and the key stays
			// out of the map.
			icon = null;
			Globals.LOGGER.warning("Unable to load icon: " + key);
		
		}
		return icon;
	}
	
}
