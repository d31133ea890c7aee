/*
 * Turns an HttpTxModel into one of six export forms chosen by ExportType: XML for the request, the
 * response or the whole transaction, or raw bytes for the request, the full response or only the
 * response body. export sends each type to doXmlOutput, doByteOutput or doRequestByteOutput. The
 * XML path builds a JDOM tree from the generate* methods, each returning a detached element that
 * its caller nests. It then adds the xsi schema-location attribute to the root and serializes
 * everything with a single XMLOutputter, which addEscapableText also uses to test whether a string
 * needs escaping. Element names come from the XML_* constants, and the importer matches the same
 * literals.
 */
package net.cyvedex.nettool.httpmodel.tx;

import java.io.OutputStream;
import java.util.Date;

import net.cyvedex.nettool.Globals;
import net.cyvedex.nettool.httpmodel.HttpHeader;
import net.cyvedex.nettool.httpmodel.HttpProxy;
import net.cyvedex.nettool.httpmodel.HttpResponseLine;
import net.cyvedex.nettool.util.DateTimeUtils;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.util.EncodingUtil;
import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.IllegalDataException;
import org.jdom.Namespace;
import org.jdom.output.XMLOutputter;

public class HttpTxModelExporter {
	/**
	 * Each constant picks one branch in export; the three XML kinds share one writer, and the two
	 * response byte kinds share another that tells them apart inside.
	 */
	public static enum ExportType {requestAsXml, requestAsBytes, responseAsXml, responseAsBytes, responseBodyAsBytes, txAsXml}
	
	private static final String XML_ATTR_VALUE_BASE64 = "base64";
	private static final String XML_ATTR_VALUE_TEXT = "text";
	private static final String XML_ATTR_ENCODING = "encoding";
	
	/*
	 * XML Stuff
	 */
	private static final String XML_NETTOOL_XSD = "http://nettool.example/xsd/nettool-http-transaction.xsd";
	private static final String XML_NO_NAMESPACE_SCHEMA_LOCATION = "noNamespaceSchemaLocation";
	private static final String XMLSCHEMA_INSTANCE = "http://www.w3.org/2001/XMLSchema-instance";
	private static final String XML_XSI = "xsi";
	
	private static final String XML_HTTP_TRANSACTION = "http-transaction";
	
        private static final String XML_EXCEPTION_MESSAGE = "exception-message";
        private static final String XML_EXCEPTION_CLASS = "exception-class";
        private static final String XML_EXCEPTION = "exception";
        private static final String XML_ROUNDTRIP_MS = "roundtrip-ms";
        private static final String XML_END_TIMESTAMP = "end-timestamp";
        private static final String XML_START_TIMESTAMP = "start-timestamp";
        private static final String XML_HTTP_TRANSACTION_METADATA = "http-transaction-metadata";
	
		private static final String XML_REASON_PHRASE = "reason-phrase";
	private static final String XML_STATUS_CODE = "status-code";
	private static final String XML_RESPONSE_LINE = "response-line";
	private static final String XML_HTTP_RESPONSE = "http-response";
	
	private static final String XML_BODY = "body";
	
	private static final String XML_HEADER_VALUE = "header-value";
	private static final String XML_HEADER_NAME = "header-name";
	private static final String XML_HEADER = "header";
	
	private static final String XML_VERSION = "version";
	
	private static final String XML_PATH = "path";
	private static final String XML_METHOD = "method";
	private static final String XML_REQUEST_LINE = "request-line";
	/**
	 * NEWLINE is added as a text node before each child so the default XMLOutputter, which adds no
	 * line breaks of its own, still puts each element on its own line; CRLF ends lines only in the
	 * raw request bytes.
	 */
	private static final String NEWLINE = "\n";
	private static final String CRLF = "\r\n";
	private static final String XML_URL = "url";
	private static final String XML_HTTP_REQUEST = "http-request";
	private static final String XML_PROXY = "proxy";
	private static final String XML_PROXY_HOST = "proxy-host";
	private static final String XML_PROXY_PORT = "proxy-port";
	
	/**
	 * Escapes passed-in String and ensures it is placed within the passed-in element. 
	 * 
	 * Uses the XMLOutputter you pass in to perform escaping. Null-values are ignored.
	 * 
	 * @param e
	 * @param str
	 * @param xo
	 */
	private static void addEscapableText(Element e, String str, XMLOutputter xo) {
		// A null value leaves the element with no content; for example, an exception without a
		// message yields an empty exception-message element.
		if(str == null) {
			return;
		}
		String s = xo.escapeElementEntities(str);
		// escapeElementEntities returns an equal string when nothing needed escaping, so plain
		// text is set. Otherwise the unescaped original goes into CDATA. For example, "a&b" is
		// stored as CDATA rather than as "a&amp;b".
		if(str.equals(s)) {
			//no additional escaping done - which means we can put higher performance calls here
			e.setText(str);
		} else {
			CDATA cdata = new CDATA(str);
			e.addContent(cdata);
		}
	}
	
	/**
	 * Every ExportType value is matched by a case, so no current constant reaches the default
	 * branch; exceptions from the writers propagate to the caller unchanged.
	 */
	public void export(HttpTxModel httpTxModel, OutputStream outputStream, ExportType exportType) throws Exception {
		switch (exportType) {
			case requestAsXml: 
			case txAsXml:
			case responseAsXml:
				doXmlOutput(httpTxModel, outputStream, exportType);
				break;
			case responseAsBytes:
			case responseBodyAsBytes:
				doByteOutput(httpTxModel, outputStream, exportType);
				break;
			case requestAsBytes:
				doRequestByteOutput(httpTxModel, outputStream);
				break;
			default: throw new UnsupportedOperationException("This method not yet implemented: " + exportType);
		}
	}
	
	/**
	 * Writes the request as it goes on the wire: request line, headers, a blank line, then the
	 * body of a method that carries one.
	 */
	private void doRequestByteOutput(HttpTxModel httpTxModel, OutputStream outputStream) throws Exception {
		HttpTxRequestModel request = httpTxModel.getRequest();
		// The request line's toString text ends with CRLF, then each header follows as name,
		// colon-space, value and CRLF (name Host with value x gives "Host: x\r\n"); the CRLF after
		// the loop is the blank line that ends the head.
		StringBuilder sb = new StringBuilder(request.getRequestLine().toString()).append(CRLF);
		for (HttpHeader header : request.getRequestHttpHeaders()) {
			sb.append(header.getName()).append(": ").append(header.getValue()).append(CRLF);
		}
		sb.append(CRLF);
		// The head goes out as ASCII bytes, and any body bytes are written after it untouched;
		// this path reads getRequestHttpHeaders, while the XML path reads getRequestHeaders.
		outputStream.write(EncodingUtil.getAsciiBytes(sb.toString()));
		// A body is written only when the method carries one and an entity exists, so a GET with a
		// filled entity document still writes the head alone.
		if (request.getMethod().hasEntityBody() && request.getRequestEntity() != null) {
			outputStream.write(request.getRequestEntity().getBytes());
		}
	}

	private void doByteOutput(HttpTxModel httpTxModel, OutputStream outputStream, ExportType exportType) throws Exception {
		// A negative end timestamp marks a transaction with no result, and nothing is written,
		// leaving the stream empty.
		if(httpTxModel.getEndTimestamp() < 0) {
			//not completed with result
			return;
		}
		DataDocument dd = null;
		// Only responseAsBytes prefixes the response header document; responseBodyAsBytes writes
		// the entity alone.
		if(exportType == ExportType.responseAsBytes) {
			dd = httpTxModel.getResponse().getResponseHeaderDoc();
			outputStream.write(dd.getBytes());
		}
		
		// A zero entity length skips the body, so a body-only export of an empty response writes
		// no bytes.
		if(httpTxModel.getResponse().getResponseEntityLength() > 0) {
			dd = httpTxModel.getResponse().getResponseEntity();
			outputStream.write(dd.getBytes());
		}
	}
	
	/**
	 * Generates a document based on passed in parameters and writes the XML to the passed-in OutputStream
	 * 
	 * @param httpTxModel
	 * @param outputStream
	 * @param exportType
	 * @throws Exception
	 */
	private void doXmlOutput(HttpTxModel httpTxModel, OutputStream outputStream, ExportType exportType) throws Exception {
		XMLOutputter xmlOutputter = new XMLOutputter();
		
		Element root = null;
	
		/**
		 * Handle the case where we want to export Tx but it is not yet done.
		 * Don't do it if this situation comes about.
		 */
		ExportType promisedExportType = exportType;
		// While the transaction is IN_PROGRESS or CANCELLING, response and transaction exports
		// fall back to requestAsXml because the response side is not settled; requestAsXml itself
		// and all other states keep the chosen type.
		if(exportType != ExportType.requestAsXml &&
				(httpTxModel.getTransactionState() == HttpTxState.IN_PROGRESS 
				|| httpTxModel.getTransactionState() == HttpTxState.CANCELLING)) {
			exportType = ExportType.requestAsXml;
			if(exportType != promisedExportType) {
				Globals.LOGGER.info("Due to current transaction state, unable to export as: " + promisedExportType + " - reverting to: " + exportType);
			}
		}
		
		switch(exportType) {
			case requestAsXml:
				root = generateHttpRequestElement(httpTxModel, xmlOutputter);
				break;
			case txAsXml:
				root = generateHttpTxElement(httpTxModel, xmlOutputter);
				break;
			case responseAsXml:
				root = generateHttpResponseElement(httpTxModel, xmlOutputter);
				break;
			default:
				throw new IllegalStateException("Unknown enum: " + exportType);
		}
		
		// root is null only when generateHttpResponseElement finds no response line; then the
		// stream gets nothing and no exception is raised.
		if(root != null) {
			addNamespaceToElement(root);
			Document doc = new Document(root);
			xmlOutputter.output(doc, outputStream);
		}
	}
	
	private static Element generateHttpRequestElement(HttpTxModel httpTxModel, XMLOutputter xmlOutputter) throws Exception {
		
		Element httpRequestElement = new Element(XML_HTTP_REQUEST);
		
		Element urlElement = new Element(XML_URL);
		// toExternalForm gives the full URL text; a query holding & therefore goes into CDATA
		// through addEscapableText.
		addEscapableText(urlElement, httpTxModel.getRequest().getUrl().toExternalForm(), xmlOutputter);
		
		httpRequestElement.addContent(NEWLINE);
		httpRequestElement.addContent(urlElement);
		
		HttpProxy httpProxy = httpTxModel.getRequest().getProxy();
		
		// The proxy element is optional, but the importer requires both proxy-host and proxy-port
		// once it is present.
		if(httpProxy != null) {
			Element proxyElement = new Element(XML_PROXY);
			
			Element proxyHostElement = new Element(XML_PROXY_HOST);
			proxyHostElement.setText(httpProxy.getProxyHost());
			
			proxyElement.addContent(NEWLINE);
			proxyElement.addContent(proxyHostElement);
			
			Element proxyPortElement = new Element(XML_PROXY_PORT);
			proxyPortElement.setText(String.valueOf(httpProxy.getProxyPort()));
			
			proxyElement.addContent(NEWLINE);
			proxyElement.addContent(proxyPortElement);
			
			proxyElement.addContent(NEWLINE);
			
			httpRequestElement.addContent(NEWLINE);
			httpRequestElement.addContent(proxyElement);
		}
		
		Element requestLineElement = new Element(XML_REQUEST_LINE);
		
		Element methodElement = new Element(XML_METHOD);
		// The method name is set as plain text without the escape check, while the path below goes
		// through addEscapableText.
		methodElement.setText(httpTxModel.getRequest().getMethod().getName());
		requestLineElement.addContent(NEWLINE);
		requestLineElement.addContent(methodElement);
		
		Element pathElement = new Element(XML_PATH);
		addEscapableText(pathElement, httpTxModel.getRequest().getRequestLine().getPath(), xmlOutputter);
		requestLineElement.addContent(NEWLINE);
		requestLineElement.addContent(pathElement);
		
		Element versionElement = new Element(XML_VERSION);
		versionElement.setText(httpTxModel.getRequest().getRequestLine().getVersion().toString());
		requestLineElement.addContent(NEWLINE);
		requestLineElement.addContent(versionElement);
		
		requestLineElement.addContent(NEWLINE);
		
		httpRequestElement.addContent(NEWLINE);
		httpRequestElement.addContent(requestLineElement);
		
		// Headers come from getRequestHeaders, the HttpTxModelRequestHeader list, and keep its
		// order; an empty list adds no header elements.
		for(HttpTxModelRequestHeader h : httpTxModel.getRequest().getRequestHeaders()) {
			
			Element headerElement = new Element(XML_HEADER);
			
			Element headerNameElement = new Element(XML_HEADER_NAME);
			addEscapableText(headerNameElement, h.getName(), xmlOutputter);
			
			headerElement.addContent(NEWLINE);
			headerElement.addContent(headerNameElement);
			
			Element headerValueElement = new Element(XML_HEADER_VALUE);
			addEscapableText(headerValueElement, h.getValue(), xmlOutputter);
			
			headerElement.addContent(NEWLINE);
			headerElement.addContent(headerValueElement);
			
			headerElement.addContent(NEWLINE);
			
			httpRequestElement.addContent(NEWLINE);
			httpRequestElement.addContent(headerElement);
		}
		
		// The same rule as the raw output: a body element appears only for a method that carries
		// one and a non-null entity.
		if(httpTxModel.getRequest().getMethod().hasEntityBody()) {
			InputDataDocument dd = httpTxModel.getRequest().getRequestEntity();
			if(dd != null) {
				Element bodyElement = createBodyElement(dd.getBytes(), xmlOutputter);
				
				httpRequestElement.addContent(NEWLINE);
				httpRequestElement.addContent(bodyElement);
			}
		}
		
		httpRequestElement.addContent(NEWLINE);
		return httpRequestElement;		
	}
	
	/**
	 * The body is tried as text first; new String decodes the bytes with the platform default
	 * charset.
	 */
	private static Element createBodyElement(byte [] bodyBytes, XMLOutputter xmlOutputter) {
		//assume it CAN be treated as a plain ol' text file
		Element e = new Element(XML_BODY);
		try {
			// The CDATA constructor throws IllegalDataException for content that is not legal
			// CDATA, such as characters XML forbids or the sequence ]]>; that sends the body to
			// the base64 branch.
			CDATA cdata = new CDATA(new String(bodyBytes));
			e.addContent(cdata);
			e.setAttribute(XML_ATTR_ENCODING, XML_ATTR_VALUE_TEXT);
		} catch (IllegalDataException ide) {
			//not legal XML character data - fall back to base64
			String base64 = EncodingUtil.getAsciiString(Base64.encodeBase64(bodyBytes)); 
			CDATA cdata = new CDATA(base64);
			e.addContent(cdata);
			e.setAttribute(XML_ATTR_ENCODING, XML_ATTR_VALUE_BASE64);
		}
		return e;
	}
	
	private static Element generateHttpResponseElement(HttpTxModel httpTxModel, XMLOutputter xmlOutputter) throws Exception {
		Element httpResponseElement = new Element(XML_HTTP_RESPONSE);
		Element responseLineElement = new Element(XML_RESPONSE_LINE);
		
		HttpResponseLine rl = httpTxModel.getResponse().getResponseLine();
		
		// With no response line, no response element is built, and the transaction export then
		// leaves out http-response.
		if(rl == null) {
			//it is null if no status has been returned. Not worth trying to create weird XML
			return null;
		}
		
		Element versionElement = new Element(XML_VERSION);
		versionElement.setText(rl.getVersion().toString());
		
		responseLineElement.addContent(NEWLINE);
		responseLineElement.addContent(versionElement);
		
		Element statusCodeElement = new Element(XML_STATUS_CODE);
		statusCodeElement.setText(String.valueOf(rl.getStatusCode()));
	
		responseLineElement.addContent(NEWLINE);
		responseLineElement.addContent(statusCodeElement);
		
		Element reasonPhraseElement = new Element(XML_REASON_PHRASE);
		addEscapableText(reasonPhraseElement, rl.getReasonPhrase(), xmlOutputter);
	
		responseLineElement.addContent(NEWLINE);
		responseLineElement.addContent(reasonPhraseElement);
	
		responseLineElement.addContent(NEWLINE);
		
		httpResponseElement.addContent(NEWLINE);
		httpResponseElement.addContent(responseLineElement);
		
		// Response headers are plain HttpHeader entries, written in list order as name and value
		// pairs like the request headers.
		for(HttpHeader h : httpTxModel.getResponse().getResponseHeaders()) {
			Element headerElement = new Element(XML_HEADER);
			
			Element headerNameElement = new Element(XML_HEADER_NAME);
			addEscapableText(headerNameElement, h.getName(), xmlOutputter);
			
			headerElement.addContent(NEWLINE);
			headerElement.addContent(headerNameElement);
			
			Element headerValueElement = new Element(XML_HEADER_VALUE);
			addEscapableText(headerValueElement, h.getValue(), xmlOutputter);
			
			headerElement.addContent(NEWLINE);
			headerElement.addContent(headerValueElement);
			
			headerElement.addContent(NEWLINE);
			
			httpResponseElement.addContent(NEWLINE);
			httpResponseElement.addContent(headerElement);
		}
		
		// A body element appears only when the entity length is positive and the entity document
		// exists.
		if(httpTxModel.getResponse().getResponseEntityLength() > 0) {
			DataDocument dd = httpTxModel.getResponse().getResponseEntity();
			if(dd != null) {
				Element bodyElement = createBodyElement(dd.getBytes(), xmlOutputter);
				
				httpResponseElement.addContent(NEWLINE);
				httpResponseElement.addContent(bodyElement);
			}
		}
		
		httpResponseElement.addContent(NEWLINE);
		
		return httpResponseElement;
	}

        private static Element generateHttpTxMetadataElement(HttpTxModel httpTxModel, XMLOutputter xmlOutputter) throws Exception {
		/*
		 * <http-transaction-metadata>
		 * 	<start-timestamp>blah</start-timestamp>
		 * 	<end-timestamp>blah</end-timestamp>
		 * 	<roundtrip-ms>blah</roundtrip-ms>
		 * 	<exception>
		 *   	<exception-class>blah</exception-class>
		 *   	<exception-message>blah</exception-message>
		 * 	</exception>
		 * </http-transaction-metadata>
		 */
		if(httpTxModel.getStartTimestamp() < 0 || httpTxModel.getEndTimestamp() < 0) {
			//not ready to do anything yet
			return null;
		}
		
		Element metadataElement = new Element(XML_HTTP_TRANSACTION_METADATA);
		Element startStampElement = new Element(XML_START_TIMESTAMP);
		// A zero timestamp passes the check above but leaves this element empty; a positive one is
		// formatted with DateTimeUtils.httpFormat.
		if(httpTxModel.getStartTimestamp() > 0) {
			addEscapableText(startStampElement, DateTimeUtils.httpFormat.format(new Date(httpTxModel.getStartTimestamp()) ), xmlOutputter);
		}
		metadataElement.addContent(NEWLINE);
		metadataElement.addContent(startStampElement);
		
		Element endStampElement = new Element(XML_END_TIMESTAMP);
		if(httpTxModel.getEndTimestamp() > 0) {
			addEscapableText(endStampElement, DateTimeUtils.httpFormat.format(new Date(httpTxModel.getEndTimestamp()) ), xmlOutputter);
		}
		metadataElement.addContent(NEWLINE);
		metadataElement.addContent(endStampElement);
		
		Element roundtripElement = new Element(XML_ROUNDTRIP_MS);
		if(httpTxModel.getEndTimestamp() > 0) {
			// Roundtrip is end minus start, e.g. start 1000 and end 1250 give 250; it is written
			// whenever end is positive, so a zero start makes it equal to the end value.
			roundtripElement.setText(String.valueOf(httpTxModel.getEndTimestamp() - httpTxModel.getStartTimestamp()));
		}
		metadataElement.addContent(NEWLINE);
		metadataElement.addContent(roundtripElement);
		
		// The exception element appears only when the model holds one; the class name is plain
		// text, while the message goes through addEscapableText.
		Exception ex = httpTxModel.getTransactionException();
		if(ex != null) {
			Element exceptionElement = new Element(XML_EXCEPTION);
			
			Element exClassElement = new Element(XML_EXCEPTION_CLASS);
			exClassElement.setText(ex.getClass().getName());
			exceptionElement.addContent(NEWLINE);
			exceptionElement.addContent(exClassElement);
			
			Element exMessageElement = new Element(XML_EXCEPTION_MESSAGE);
			addEscapableText(exMessageElement, ex.getMessage(), xmlOutputter);
			exceptionElement.addContent(NEWLINE);
			exceptionElement.addContent(exMessageElement);
			
			exceptionElement.addContent(NEWLINE);
			
			metadataElement.addContent(NEWLINE);
			metadataElement.addContent(exceptionElement);
		}
		
		metadataElement.addContent(NEWLINE);
		
		return metadataElement;
        }
	
	private static Element generateHttpTxElement(HttpTxModel httpTxModel, XMLOutputter xmlOutputter) throws Exception {
		/*
		 * <http-transaction>
		 * 	<http-request>
		 * 	</http-request>
		 * 	<http-transaction-metadata>
		 * 	</http-transaction-metadata>
		 * 	<http-response>
		 * 	</http-response>
		 * </http-transaction>
		 */
		Element httpTxElement = new Element(XML_HTTP_TRANSACTION);
		
		// Two newlines put a blank line before the request element.
		httpTxElement.addContent(NEWLINE);
		httpTxElement.addContent(NEWLINE);
		
		Element httpRequestElement = generateHttpRequestElement(httpTxModel, xmlOutputter);
		httpTxElement.addContent(httpRequestElement);
		httpTxElement.addContent(NEWLINE);
		
		// Order is request, then metadata, then response; a part that returns null leaves no
		// element and no extra newlines.
		Element metadataElement = generateHttpTxMetadataElement(httpTxModel, xmlOutputter);
		if(metadataElement != null) {
			httpTxElement.addContent(NEWLINE);
			httpTxElement.addContent(metadataElement);
			httpTxElement.addContent(NEWLINE);
		}
		
		Element httpResponseElement = generateHttpResponseElement(httpTxModel, xmlOutputter);
		if(httpResponseElement != null) {
			httpTxElement.addContent(NEWLINE);
			httpTxElement.addContent(httpResponseElement);
			httpTxElement.addContent(NEWLINE);
		}
		
		httpTxElement.addContent(NEWLINE);
		
		return httpTxElement;
	}
	
	private static void addNamespaceToElement(Element e) {
		// The xsi prefix is bound to the XML Schema instance namespace and declared on the root,
		// so the attribute below serializes as xsi:noNamespaceSchemaLocation pointing at the
		// transaction schema.
		Namespace ns = Namespace.getNamespace(XML_XSI, XMLSCHEMA_INSTANCE);
		e.addNamespaceDeclaration(ns);
		
		e.setAttribute(XML_NO_NAMESPACE_SCHEMA_LOCATION, XML_NETTOOL_XSD, ns);
	}
}
