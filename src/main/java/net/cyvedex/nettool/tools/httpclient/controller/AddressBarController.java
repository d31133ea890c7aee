/*
 * Builds and drives the HTTP client's address bar: an editable URL combo box seeded from saved
 * history, a method combo box with HTTP and WebDAV groups under title entries, and a send button.
 * Widget edits are written into the focused transaction's request. Request changes, transaction
 * starts and UI mode switches come back through model listeners, each queued onto the Swing event
 * thread before widgets are touched. Focusing a transaction moves txListener to it and replays its
 * URL and method. Started transactions move their URL to the top of the history and save it, and
 * applied method changes save the default method.
 */
package net.cyvedex.nettool.tools.httpclient.controller;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import net.cyvedex.nettool.Globals;
import net.cyvedex.nettool.httpmodel.HttpMethod;
import net.cyvedex.nettool.httpmodel.HttpMethodSupport;
import net.cyvedex.nettool.httpmodel.WebDavMethodSupport;
import net.cyvedex.nettool.httpmodel.tx.HttpTxModel;
import net.cyvedex.nettool.httpmodel.tx.HttpTxModelListener;
import net.cyvedex.nettool.httpmodel.tx.HttpTxModelListenerAdapter;
import net.cyvedex.nettool.httpmodel.tx.HttpTxState;
import net.cyvedex.swing.ButtonFactory;
import net.cyvedex.swing.Icons;
import net.cyvedex.swing.MiscSwingUtils;

class AddressBarController {
    /**
     * Resource keys for the two group titles and for the send button's text and tool tip in its
     * send, cancel and clone roles.
     */
    private static final String RESOURCE_METHOD_MENU_WEBDAV_SEPARATOR_TEXT = "AddressBarController.methodMenu.webdav.separator.text";

    private static final String RESOURCE_METHOD_MENU_HTTP_SEPARATOR_TEXT = "AddressBarController.methodMenu.http.separator.text";

    private static final String RESOURCE_ACTION_BUTTON_CLONE_TOOL_TIP = "AddressBarController.actionButton.clone.toolTip";

    private static final String RESOURCE_ACTION_BUTTON_CLONE_TEXT = "AddressBarController.actionButton.clone.text";

    private static final String RESOURCE_ACTION_BUTTON_CANCEL_TEXT = "AddressBarController.actionButton.cancel.text";

    private static final String RESOURCE_ACTION_BUTTON_SEND_TOOL_TIP = "AddressBarController.actionButton.send.toolTip";

    private static final String RESOURCE_ACTION_BUTTON_SEND_TEXT = "AddressBarController.actionButton.send.text";

    private JComboBox methodComboBox;

    private JButton sendButton;

    private JComboBox urlComboBox;

    private HttpClientModel toolModel;

    /**
     * A single listener, detached from the previously focused transaction and attached to the
     * newly focused one in handleTxFocused.
     */
    private HttpTxModelListener txListener;

    AddressBarController(HttpClientModel toolModel) {
        this.toolModel = toolModel;

        urlComboBox = new JComboBox(Globals.CONFIG
                .getHttpClientAddressHistoryUrls().toArray());
        // An empty history leaves no selection; otherwise the first entry, which handleTxStarted
        // keeps as the most recent URL, is shown.
        if (urlComboBox.getModel().getSize() > 0) {
            urlComboBox.setSelectedIndex(0);
        }
        urlComboBox.setEditable(true);
        urlComboBox.setAlignmentX(0);

        String defaultHttpMethod = Globals.CONFIG.getDefaultHttpMethod();
        boolean isDefaultMethodSelected = false;

        methodComboBox = new JComboBox<>();
        methodComboBox.setRenderer(new AddressBarMethodComboBoxRenderer());
        // The HTTP group title is added first; titles are entries of the same box, told apart by
        // the renderer's separator type.
        methodComboBox
                .addItem(AddressBarMethodComboBoxRenderer
                        .getComboMenuSeparator(Resources
                                .getString(RESOURCE_METHOD_MENU_HTTP_SEPARATOR_TEXT)));

        for (HttpMethod method : HttpMethodSupport.getHttpMethods()) {
            methodComboBox.addItem(method);
            // Only HTTP method names are checked against the configured default, so a WebDAV name
            // never preselects.
            if (method.getName().equals(defaultHttpMethod)) {
                methodComboBox.setSelectedItem(method);
                isDefaultMethodSelected = true;
            }
        }

        methodComboBox
                .addItem(AddressBarMethodComboBoxRenderer
                        .getComboMenuSeparator(Resources
                                .getString(RESOURCE_METHOD_MENU_WEBDAV_SEPARATOR_TEXT)));
        for (HttpMethod method : WebDavMethodSupport.getWebDavMethods()) {
            methodComboBox.addItem(method);
        }
        MiscSwingUtils.setComponentDimensions(methodComboBox, 70, 24);
        // Without a match, e.g. an unknown or WebDAV default, GET is selected so the group title
        // added first doesn't stay selected.
        if (!isDefaultMethodSelected) {
            methodComboBox.setSelectedItem(HttpMethodSupport.GET);
        }

        sendButton = ButtonFactory
                .getIconTextBorderButton(
                        "/org.eclipse.ant.ui/icons/full/elcl16/run_tool.gif",
                        Resources
                                .getString(AddressBarController.RESOURCE_ACTION_BUTTON_SEND_TEXT),
                        Resources
                                .getString(RESOURCE_ACTION_BUTTON_SEND_TOOL_TIP));
        // Width is the button's preferred width plus 24 pixels, at a height of 24 to match the
        // method box.
        MiscSwingUtils.setComponentDimensions(sendButton, sendButton
                .getPreferredSize().width + 24, 24);
        // The method box's action listener is attached only here, after filling and preselecting
        // it, so those setup selections reach no transaction.
        initWidgetListeners();

        // Each callback hands its work to invokeLater, so widgets are changed on the Swing event
        // thread whatever thread the transaction reports from.
        txListener = new HttpTxModelListenerAdapter() {
            public void requestUrlModified(final HttpTxModel tx,
                    final URL updatedUrl) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        handleRequestUrlModified(tx, updatedUrl);
                    }
                });
            }

            public void requestMethodModified(final HttpTxModel tx,
                    final HttpMethod method) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        handleRequestMethodModified(tx, method);
                    }
                });
            }

            public void transactionStarted(final HttpTxModel tx,
                    String transactionId) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        handleTxStarted(tx);
                    }
                });
            }
        };

        // Mode switches and focus changes likewise run on the event thread; a focus change is what
        // first attaches txListener to a transaction.
        this.toolModel.addListener(new HttpClientModelListener() {
            public void uiModeSwitched(final HttpClientModel.UiMode uiMode) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        handleUiModeSwitched(uiMode);
                    }
                });
            }

            public void httpTxFocused(final HttpTxModel previouslyFocusedTx,
                    final HttpTxModel newlyFocusedTx) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        handleTxFocused(previouslyFocusedTx, newlyFocusedTx);

                    }
                });
            }
        });
    }

    /**
     * When you focus on a different tool model transaction, a few things happen
     * - 1) it will note the new URL and Method 2) if you change the URL or
     * Method, it will apply to the newly focused transaction
     */
    private void handleTxFocused(HttpTxModel previouslyFocusedTx,
            HttpTxModel newlyFocusedTx) {
        if (previouslyFocusedTx != null)
            previouslyFocusedTx.removeListener(txListener);
        // Calling the listener directly replays the new request's URL and method through the same
        // queued path, so the bar shows them although nothing changed.
        txListener.requestUrlModified(newlyFocusedTx, newlyFocusedTx
                .getRequest().getUrl());
        txListener.requestMethodModified(newlyFocusedTx, newlyFocusedTx
                .getRequest().getMethod());
        // Attached last, so later edits to this transaction's request reach the bar.
        newlyFocusedTx.addListener(txListener);
    }

    private void handleUiModeSwitched(HttpClientModel.UiMode uiMode) {
        // The send button is reused: it sends in EDIT, cancels in IN_PROGRESS and clones in VIEW,
        // and is enabled on each switch; URL and method can be edited only in EDIT.
        switch (uiMode) {
        case EDIT:
            urlComboBox.setEnabled(true);
            methodComboBox.setEnabled(true);
            sendButton.setText(Resources
                    .getString(RESOURCE_ACTION_BUTTON_SEND_TEXT));
            sendButton
                    .setIcon(Icons
                            .getIcon("/org.eclipse.ant.ui/icons/full/elcl16/run_tool.gif"));
            sendButton.setToolTipText(Resources
                    .getString(RESOURCE_ACTION_BUTTON_SEND_TOOL_TIP));
            sendButton.setEnabled(true);
            break;
        case IN_PROGRESS:
            urlComboBox.setEnabled(false);
            methodComboBox.setEnabled(false);
            sendButton.setText(Resources
                    .getString(RESOURCE_ACTION_BUTTON_CANCEL_TEXT));
            sendButton.setToolTipText(null);
            sendButton
                    .setIcon(Icons
                            .getIcon("/org.eclipse.debug.ui/icons/full/elcl16/terminate_co.gif"));
            sendButton.setEnabled(true);
            break;
        case VIEW:
            urlComboBox.setEnabled(false);
            methodComboBox.setEnabled(false);
            sendButton.setText(Resources
                    .getString(RESOURCE_ACTION_BUTTON_CLONE_TEXT));
            sendButton
                    .setIcon(Icons
                            .getIcon("/org.eclipse.ui/icons/full/etool16/copy_edit.gif"));
            sendButton.setToolTipText(Resources
                    .getString(RESOURCE_ACTION_BUTTON_CLONE_TOOL_TIP));
            sendButton.setEnabled(true);
            break;
        default:
            // Any other mode value fails fast.
            throw new IllegalStateException();
        }
    }

    /**
     * Sets up the URL editor in use. A look and feel switch installs a new one, which gets the
     * same margin and listeners.
     */
    private void initUrlEditor() {
        getUrlWidgetTextComponent().setMargin(new Insets(2, 4, 2, 4));
        getUrlWidgetTextComponent().getDocument().addDocumentListener(
                new DocumentListener() {
                    public void removeUpdate(DocumentEvent e) {
                        handleUrlWidgetDocumentUpdate();
                    }

                    public void insertUpdate(DocumentEvent e) {
                        handleUrlWidgetDocumentUpdate();
                    }

                    public void changedUpdate(DocumentEvent e) {
                    }

                });

        // select all text in the URL editor when it gains focus
        urlComboBox.getEditor().getEditorComponent()
                .addFocusListener(new FocusListener() {
                    public void focusLost(FocusEvent e) {
                    }

                    public void focusGained(FocusEvent e) {
                        urlComboBox.getEditor().selectAll();
                    }
                });
    }

    private void initWidgetListeners() {
        MiscSwingUtils.configureComboBoxEditor(urlComboBox, new Runnable() {
            public void run() {
                initUrlEditor();
            }
        });

        methodComboBox.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                Object o = ((JComboBox) e.getSource()).getSelectedItem();
                if (AddressBarMethodComboBoxRenderer.isMenuSeparatorItem(o)) {
                    // for separator entries, force reselection of the previous
                    // HTTP method
                    methodComboBox.setSelectedItem(toolModel.getFocusedTx()
                            .getRequest().getMethod());
                    return;
                }

                // The cast holds because group titles returned above.
                HttpMethod method = (HttpMethod) methodComboBox
                        .getSelectedItem();

                HttpTxModel focusedTx = toolModel.getFocusedTx();
                // With no focused transaction the choice changes nothing; the request is written
                // only when it doesn't already hold this very method object.
                if (focusedTx != null
                        && method != focusedTx.getRequest().getMethod()) {
                    focusedTx.getRequest().setMethod(method);
                }
            }
        });
    }

    private JTextComponent getUrlWidgetTextComponent() {
        return (JTextComponent) urlComboBox.getEditor().getEditorComponent();
    }

    private void handleTxStarted(HttpTxModel tx) {
        String urlText = tx.getRequest().getUrl().toExternalForm();

        // Worked case with a maximum of 3: history [a, b, c] and a started b gives [b, a, c]; a
        // new d gives [d, a, b, c], then the last entry is dropped to leave [d, a, b].
        ComboBoxModel cbm = urlComboBox.getModel();
        for (int x = 0; x < cbm.getSize(); x++) {
            String listItem = (String) cbm.getElementAt(x);
            // Only the first equal entry is removed, so a URL moves to the top instead of
            // appearing twice.
            if (listItem.equals(urlText)) {
                urlComboBox.removeItem(listItem);
                break;
            }
        }
        urlComboBox.insertItemAt(urlText, 0);
        urlComboBox.setSelectedItem(urlText);

        // One entry is trimmed per started transaction, which keeps the list at the maximum once
        // it has reached it.
        if (cbm.getSize() > Globals.CONFIG.getAddressHistoryWidgetMaxSize()) {
            urlComboBox.removeItemAt(cbm.getSize() - 1);
        }
        List<String> urls = new ArrayList<>(cbm.getSize());
        for (int x = 0; x < cbm.getSize(); x++) {
            urls.add((String) cbm.getElementAt(x));
        }
        // The saved list is in display order, newest first, which is what the constructor reads to
        // seed the box.
        Globals.CONFIG.setHttpClientAddressHistoryUrls(urls);
    }

    private String getActualUrlWidgetDocumentText() {
        return getUrlWidgetTextComponent().getText();
    }

    private void handleUrlWidgetDocumentUpdate() {
        if (toolModel.getFocusedTx().getTransactionState() != HttpTxState.NOT_YET_STARTED) {
            // if we've started progressing the tx, then we don't care about
            // whether the URL in the combo box is valid or not
            return;
        }
        boolean isValidUrl = false;
        URL url = null;
        try {
            String urlText = getUrlWidgetTextComponent().getText();
            url = new URL(urlText);
            if (urlText.startsWith("http://")) {
                if (url.getHost().length() > 0
                        || urlText.startsWith("http:///")) {
                    isValidUrl = true;
                }
            } else if (urlText.startsWith("https://")) {
                if (url.getHost().length() > 0
                        || urlText.startsWith("https:///")) {
                    isValidUrl = true;
                }
            }
        } catch (Exception ex) {
        }

        // A valid URL turns the text black, enables sending and updates the focused request only
        // when its external form differs, so text that already matches the request writes nothing.
        if (isValidUrl) {
            urlComboBox.getEditor().getEditorComponent()
                    .setForeground(Color.BLACK);
            sendButton.setEnabled(true);

            try {
                HttpTxModel tx = toolModel.getFocusedTx();
                if (tx != null) {
                    URL txCurrentUrl = toolModel.getFocusedTx().getRequest()
                            .getUrl();
                    if (!url.toExternalForm().equals(
                            txCurrentUrl.toExternalForm())) {
                        toolModel.getFocusedTx().getRequest().setUrl(url);
                    }
                }
            } catch (Exception ex) {
            }

        } else {
            // Invalid text is shown in red and sending stays disabled until the text passes the
            // check again.
            urlComboBox.getEditor().getEditorComponent()
                    .setForeground(Color.RED);
            sendButton.setEnabled(false);
        }
    }

    JComboBox getMethodComboBox() {
        return methodComboBox;
    }

    JButton getSendButton() {
        return sendButton;
    }

    JComboBox getUrlComboBox() {
        return urlComboBox;
    }

    String getSelectedUrl() {
        return (String) urlComboBox.getSelectedItem();
    }

    private void handleRequestMethodModified(HttpTxModel tx,
            HttpMethod selectedMethod) {
        // An echo that a later edit has overtaken changes nothing; writing its older method back
        // would start another echo, and the two would undo each other without end.
        if (!selectedMethod.equals(tx.getRequest().getMethod())) {
            return;
        }
        HttpMethod previousMethod = (HttpMethod) methodComboBox
                .getSelectedItem();
        // Selecting fires the method box's action listener, which checks the focused request's
        // method before writing, so matching values set off no further change.
        if (!selectedMethod.equals(previousMethod)) {
            methodComboBox.setSelectedItem(selectedMethod);
        }
        // Each applied method becomes the stored default that the constructor reads to preselect a
        // method.
        Globals.CONFIG.setDefaultHttpMethod(selectedMethod.getName());
    }

    private void handleRequestUrlModified(HttpTxModel tx, URL updatedUrl) {
        // As for the method, an echo that a later edit has overtaken changes nothing.
        if (!updatedUrl.toExternalForm().equals(
                tx.getRequest().getUrl().toExternalForm())) {
            return;
        }
        // Comparing with the editor's live text means a URL typed here and echoed back leaves the
        // editor alone.
        String currentUrl = getActualUrlWidgetDocumentText();
        if (!currentUrl.equals(updatedUrl.toExternalForm())) {
            urlComboBox.setSelectedItem(updatedUrl.toExternalForm());
        }
    }

}
