/*
 * Empty implementations of both listener callbacks, so a subclass overrides only the events it
 * needs.
 */
package net.cyvedex.nettool.tools.httpclient.controller;

import net.cyvedex.nettool.httpmodel.tx.HttpTxModel;

public class HttpClientModelListenerAdapter implements HttpClientModelListener {

    @Override
    public void uiModeSwitched(HttpClientModel.UiMode uiMode) {}

    @Override
    public void httpTxFocused(HttpTxModel previouslyFocusedTx, HttpTxModel newlyFocusedTx) {}
}
