package net.cyvedex.nettool.httpmodel.tx;

/**
 * Represents a factory for creating input and output document data.
 * 
 */
public interface HttpTxModelDocumentFactory {

    /**
     * Creates an input data document to form the request body of an http
     * transaction.
     * @param other the data document to copy from.
     * @return a new input document.
     */
    public InputDataDocument createRequestEntityDocument(DataDocument other);

    /**
     * Creates an output data document to form the response body of an http
     * transaction.
     * @return a new output document
     */
    public OutputDataDocument createResponseEntityDocument();

    /**
     * Creates an output data document to form the response header of an http
     * transaction.
     * @return a new output document.
     */
    public OutputDataDocument createResponseHeaderDocument();

    /**
     * Creates an empty input data document to form the request body of an
     * http transaction.
     * @return a new input document.
     */
    InputDataDocument createRequestEntityDocument();
}
