/*
 * States a transaction moves through; cancel handling requires CANCELLING and ends in CANCELLED.
 */
package net.cyvedex.nettool.httpmodel.tx;

public enum HttpTxState
{
	NOT_YET_STARTED,
	IN_PROGRESS,
	COMPLETED,
	CANCELLING,
	CANCELLED,
	EXCEPTION
}
