/*
 * Creates the Swing-backed documents a transaction uses, each over its own new
 * DefaultStyledDocument, so no two documents share text.
 */
package net.cyvedex.nettool.httpmodel.tx.impl;

import javax.swing.text.DefaultStyledDocument;

import net.cyvedex.nettool.httpmodel.tx.DataDocument;
import net.cyvedex.nettool.httpmodel.tx.HttpTxModelDocumentFactory;
import net.cyvedex.nettool.httpmodel.tx.InputDataDocument;
import net.cyvedex.nettool.httpmodel.tx.OutputDataDocument;

public class SwingTransactionModelDocumentFactory
implements HttpTxModelDocumentFactory
{
	public InputDataDocument createRequestEntityDocument()
	{
		return new SwingInputDataDocument(new DefaultStyledDocument());
	}

	/**
	 * Copies the source's bytes through setData, which asserts that it runs on the event dispatch
	 * thread.
	 */
	public InputDataDocument createRequestEntityDocument(DataDocument sourceEntity)
	{
		SwingInputDataDocument entity = 
			new SwingInputDataDocument(new DefaultStyledDocument());
		entity.setData(sourceEntity.getBytes());
		return entity;
	}

	public OutputDataDocument createResponseEntityDocument()
	{
		return new SwingOutputDataDocument(new DefaultStyledDocument());
	}

	/**
	 * Same kind of document as the response entity.
	 */
	public OutputDataDocument createResponseHeaderDocument()
	{
		return new SwingOutputDataDocument(new DefaultStyledDocument());
	}
}
