package net.cyvedex.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

/**
 * 
 * This class creates a JButton contains up-to-date information on the current heap use for the current jvm
 * 
 * By default, the update occurs every 3 seconds.
 * You can specify a different timeout using the setRefreshIntervalMs() method
 * 
 * You can customize the text that is displayed on the button with the setMessage() method
 * 
 * The tooltip message can also be configured using a MessageFormat object.
 * 
 * Clicking the button runs the garbage collector.
 */
public class MemoryHeapWidget {

	private static final Logger logger = Logger.getLogger(MemoryHeapWidget.class.getName());

	final private static long MEGABYTE = 1024 * 1024;

	private static final String DEFAULT_ICON = "MemoryHeapWidgetIcon.gif";
	
	// timeout in milliseconds where the button should be refreshed
	private static long refreshIntervalMs = 3000;

	// thread for polling the memory
	private static Thread updateThread;

	// static here so that we only ever have one of these thrown around
	private static MessageFormat message = new MessageFormat("{0} of {1} MB");
	private static MessageFormat toolTipMessage = new MessageFormat("Click to run GC");


    // keep a list of active widgets
    private static List<WeakReference<MemoryHeapWidget>> activeWidgets;


    private JButton button;


    /**
     * Callback object for updating my list of widgets
     * 
     * every time this gets called, it creates a new string. This could be done
     * more efficiently, but the point is it saves time until it's actually
     * needed
     * 
     */
    private static class HeapUsageUpdater implements Runnable {

        private String widgetText;

        private String toolTipText;


        private void generateHeapUsageText() {
            long totalMemoryBytes = Runtime.getRuntime().totalMemory();
            long freeMemoryBytes = Runtime.getRuntime().freeMemory();
            long consumedMemoryBytes = totalMemoryBytes - freeMemoryBytes;

            // The used fraction: 300 MB used of 400 MB total gives 0.75, formatted as "75%".
            float usedMemoryPercent = (float) consumedMemoryBytes / (float) totalMemoryBytes;

            String percent = NumberFormat.getPercentInstance().format(usedMemoryPercent);

            long totalMemoryMB = totalMemoryBytes / MEGABYTE;

            // Format arguments: {0} used percent, {1} total MB, {2} total bytes, {3} used bytes,
            // {4} free bytes.
            Object[] params = { percent, totalMemoryMB, totalMemoryBytes, consumedMemoryBytes, freeMemoryBytes };

            this.widgetText = message.format(params);

            this.toolTipText = (toolTipMessage == null ? null : toolTipMessage.format(params));
        }


        /**
         * Runs while any widget is registered, holding the class lock except inside wait, which
         * releases it; interrupts and notifications end the wait early for an immediate refresh.
         */
        public void run() {
            synchronized (MemoryHeapWidget.class) {
                while (activeWidgets != null && !activeWidgets.isEmpty()) {
                    Iterator<WeakReference<MemoryHeapWidget>> iter = activeWidgets.iterator();
                    while (iter.hasNext()) {
                        final MemoryHeapWidget widget = iter.next().get();
                        // Widgets that have been garbage collected are pruned here.
                        if (widget == null) {
                            iter.remove();
                            continue;
                        }
                        // Text is built once per cycle and shared by all widgets, then cleared
                        // below so the next cycle reads fresh figures.
                        if (widgetText == null) {
                            generateHeapUsageText();
                        }
                        final String widgetUpdateText = widgetText;
                        final String toolTipUpdateText = toolTipText;
                        // Button updates are posted to the event dispatch thread since Swing
                        // components are not thread-safe.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                widget.getButton().setText(widgetUpdateText);
                                widget.getButton().setToolTipText(toolTipUpdateText);
                            }
                        });
                    }

                    widgetText = null;
                    toolTipText = null;
                    try {
                        logger.finest("update thread about to sleep");
                        MemoryHeapWidget.class.wait(refreshIntervalMs );
                    } catch (InterruptedException e) {
                        logger.finest("update thread was interrupted from sleep");
                    }
                }

                // Cleared under the lock so addToActiveList sees no thread and starts a new one.
                updateThread = null;
                logger.finest("No active MemoryHeapWidget objects, exiting widget updater thread.");
            }
        }
    }
    
    
    /**
     * Registers a widget at most once and makes sure an updater thread is running; an existing
     * thread is interrupted to refresh now.
     */
    private static synchronized void addToActiveList(MemoryHeapWidget widget) {

        if (activeWidgets == null) {
            logger.finest("creating new activeWidgets list");
            activeWidgets = new ArrayList<WeakReference<MemoryHeapWidget>>();
        }
        if (!isActiveWidget(widget)) {
            logger.finest("adding widget to activeWidgets list");
            activeWidgets.add(new WeakReference<MemoryHeapWidget>(widget));
        }
        if (updateThread == null) {
            logger.finest("Starting new widget updater thread");
            updateThread = new Thread(new HeapUsageUpdater(), "MemoryHeapWidget Updater Thread");

            updateThread.start();
        } else {

            logger.finest("interrupting widget updater thread");
            updateThread.interrupt();
        }

    }


    private static synchronized boolean isActiveWidget(MemoryHeapWidget widget) {
        if (activeWidgets == null || widget == null) {
            return false;
        }
        for (WeakReference<MemoryHeapWidget> weakRef : activeWidgets) {
            if (weakRef.get() == widget) {
                return true;
            }
        }
        return false;
    }


    /**
     * Removing the last widget nulls the list, which ends the updater loop on its next check.
     */
    private static synchronized void removeFromActiveList(MemoryHeapWidget widget) {

        logger.finest("attempting to remove widget from active list");
        // this is a strange case which shouldn't ever happen
        if (widget == null) {
            return;
        }

        if (activeWidgets != null) {
            ListIterator<WeakReference<MemoryHeapWidget>> iter = activeWidgets.listIterator();
            while (iter.hasNext()) {
                WeakReference<MemoryHeapWidget> weakRef = iter.next();
                if (weakRef.get() == widget) {
                    logger.finest("removing widget at index: " + iter.previousIndex());
                    iter.remove();

                    // wake the updater thread if there is one
                    if (updateThread != null) {
                        updateThread.interrupt();
                    }
                    break;
                }
            }

            if (activeWidgets.isEmpty()) {
                logger.finest("active widget list is empty, setting to null.");
                activeWidgets = null;
            }
        }
    }


    public static MessageFormat getToolTipMessage() {
        return toolTipMessage;
    }


    public static long getRefreshIntervalMs() {
        return refreshIntervalMs;
    }


    public static MessageFormat getMessage() {
        return message;
    }


    public static void setToolTipMessage(MessageFormat toolTipMessage) {
        MemoryHeapWidget.toolTipMessage = toolTipMessage;
    }


    /**
     * Not synchronized; the updater reads the new value on its next wait.
     */
    public static void setRefreshIntervalMs(long refreshIntervalMs) {
        MemoryHeapWidget.refreshIntervalMs = refreshIntervalMs;
    }


    /**
     * Null is refused because the updater formats with this message on every cycle.
     */
    public static void setMessage(MessageFormat widgetMessage) {

        if (widgetMessage == null) {
            throw new IllegalArgumentException("must supply a MessageFormat object");
        }

        MemoryHeapWidget.message = widgetMessage;
    }

    //public constructors for creating new widget objects
    public MemoryHeapWidget() {
        this(new JButton());

        // Placeholder text shown until the first update lands.
        button.setText("...");
        button.setIconTextGap(8);
        button.setBorderPainted(false);

        try {
            ImageIcon icon = new ImageIcon(MemoryHeapWidget.class.getResource(DEFAULT_ICON));
            button.setIcon(icon);
        } catch (Exception e) {
            logger.warning("Unable to load default icon: " + e.toString());
        }

    }


    public MemoryHeapWidget(JButton button) {
        logger.finest("Creating new MemoryHeapWidget");
        this.button = button;

        addToActiveList(this);

        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // run the garbage collector
                Runtime.getRuntime().gc();

                // update memory usage on the widget
                synchronized (MemoryHeapWidget.class) {
                    if (updateThread != null) {
                        updateThread.interrupt();
                    }
                }
            }
        });

        // listen for when the button is removed from the component hierarchy
        button.addPropertyChangeListener("ancestor", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {

                if (evt.getNewValue() == null) {
                    removeFromActiveList(MemoryHeapWidget.this);
                } else {
                    addToActiveList(MemoryHeapWidget.this);
                }

            }
        });

    }


    @Override
	public void finalize() {
        logger.finest("finalizing MemoryHeapWidget");
        removeFromActiveList(this);
    }


    public JButton getButton() {
        return button;
    }
}
