package net.cyvedex.nettool.tools.httpclient.controller;

import java.util.EventListener;

import net.cyvedex.nettool.httpmodel.tx.HttpTxModel;

/**
 * Describes transitions within a Tool instance
 */
public interface HttpClientModelListener extends EventListener {

    /**
     * The Tool has switched between certain UI modes. UI modes may be used to show/hide components or display status
     * messages in the UI.
     */
    void uiModeSwitched(HttpClientModel.UiMode uiMode);

    /**
     * Called when a different Tx from the HttpClientTool has been selected
     */
    void httpTxFocused(HttpTxModel previouslyFocusedTx, HttpTxModel newlyFocusedTx);

}
