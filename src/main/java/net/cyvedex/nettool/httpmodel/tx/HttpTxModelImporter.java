/*
 * Reads an HTTP request back from XML in the layout the exporter writes and builds a
 * DefaultHttpRequest from it. importRequestFromXML parses the stream with external entities and
 * external DTD loading turned off. It accepts either an http-request root or an http-transaction
 * root holding one, and hands that element to parse. parse reads the url, optional proxy, request
 * line, headers and body, then resolves the method, fills a Swing-backed body document and builds
 * the request. Missing required elements and any failure while building the request surface as
 * HttpTxModelImporterException.
 */
package net.cyvedex.nettool.httpmodel.tx;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.text.PlainDocument;

import net.cyvedex.nettool.httpmodel.DefaultHttpRequest;
import net.cyvedex.nettool.httpmodel.HttpHeader;
import net.cyvedex.nettool.httpmodel.HttpMethod;
import net.cyvedex.nettool.httpmodel.HttpMethodSupport;
import net.cyvedex.nettool.httpmodel.HttpProxy;
import net.cyvedex.nettool.httpmodel.HttpRequest;
import net.cyvedex.nettool.httpmodel.WebDavMethodSupport;
import net.cyvedex.nettool.httpmodel.tx.impl.SwingInputDataDocument;

import org.apache.commons.codec.binary.Base64;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Imports a request from an exported XML request (hand-written or not).
 */
public class HttpTxModelImporter {
	/**
	 * Carries either a message naming a missing element or the exception that stopped request
	 * construction.
	 */
	public static class HttpTxModelImporterException extends Exception {
		public HttpTxModelImporterException(String message) {
			super(message);
		}
		public HttpTxModelImporterException(Throwable cause) {
			super(cause);
		}

	}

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
	private static final String NEWLINE = "\n";
	private static final String XML_URL = "url";
	private static final String XML_HTTP_REQUEST = "http-request";
	private static final String XML_PROXY = "proxy";
	private static final String XML_PROXY_HOST = "proxy-host";
	private static final String XML_PROXY_PORT = "proxy-port";
	
	/**
	 * Unmarshals an HttpRequest instance from the passed-in inputstream
	 * 
	 * Can import the following:
	 * <li>
	 * <ul>http-request exported using the HttpTxModelExporter
	 * </li>
	 * 
	 * @param is
	 * @return
	 * @throws Exception
	 */
	public HttpRequest importRequestFromXML(InputStream is) throws Exception {
		
		SAXBuilder parser = new SAXBuilder();
		//do not resolve external entities or DTDs
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// Malformed XML makes build throw the parser's own exception, which passes straight out of
		// this method.
		Document doc = parser.build(is);
		
		Element root = doc.getRootElement();
		
		if(root.getName().equals(XML_HTTP_REQUEST)) {
			//just process it
			return parse(root);
		} else if(root.getName().equals(XML_HTTP_TRANSACTION)) {
			
			// getChild finds only a direct child, so http-request must sit right under
			// http-transaction; metadata and response elements are ignored.
			Element httpRequestElement = root.getChild(XML_HTTP_REQUEST);
			
			if(httpRequestElement != null) {
				return parse(httpRequestElement);
			}
			
			// An unrecognized root raises a plain Exception rather than
			// HttpTxModelImporterException.
			throw new HttpTxModelImporterException("cannot find "+XML_HTTP_REQUEST+"element");
			
		} else {
			//nope
			throw new Exception("Cannot import HTTP request from document!");
		}
	}
	
	/**
	 * Turns an absent child into an exception whose message names the expected element, so parse
	 * can check each lookup in one line.
	 */
	private void throwIfNull(Element e, String childElement) throws HttpTxModelImporterException {
		if(e == null) {
			throw new HttpTxModelImporterException("Cannot find element: " + childElement);
		}
	}
	
	/**
	 * Takes passed-in request element and parses out an HttpRequest instance.
	 * 
	 * @param e
	 * @return HttpRequest
	 * @throws HttpTxModelImporterException
	 */
	@SuppressWarnings("unchecked")
	private HttpRequest parse(Element e) throws HttpTxModelImporterException {
		Element element = null;
		Element child = null;
		
		String proxyHost = null;
		String proxyPort = null;
		String urlString = null;
		String methodString = null;
		
		String path = null;
		String version = null;
		
		byte [] bodyBytes = null;
		
		element = e.getChild(XML_URL);
		throwIfNull(element, XML_URL);
		
		urlString = element.getText();
		
		// The proxy element is optional, but once present both proxy-host and proxy-port must be
		// there.
		element = e.getChild(XML_PROXY);
		
		if(element != null) {
			child = element.getChild(XML_PROXY_HOST);
			throwIfNull(child, XML_PROXY_HOST);
			proxyHost = child.getText();
			
			child = element.getChild(XML_PROXY_PORT);
			throwIfNull(child, XML_PROXY_PORT);
			proxyPort = child.getText();
		}
		
		element = e.getChild(XML_REQUEST_LINE);
		throwIfNull(element, XML_REQUEST_LINE);
		
		child = element.getChild(XML_METHOD);
		throwIfNull(child, XML_METHOD);
		// The method name is trimmed so surrounding whitespace cannot break the lookup; the other
		// texts are taken as written.
		methodString = child.getTextTrim();
		
		child = element.getChild(XML_PATH);
		throwIfNull(child, XML_PATH);
		path = child.getText();
		
		child = element.getChild(XML_VERSION);
		throwIfNull(child, XML_VERSION);
		version = child.getText();
		
		// Header children are read in document order, and that order is kept in the list; each
		// needs both header-name and header-value, and no header elements gives an empty list.
		List headersElements = e.getChildren(XML_HEADER);
		
		List<HttpHeader> headers = new ArrayList<HttpHeader>();
		
		for(Object header : headersElements) {
			element = ((Element)header).getChild(XML_HEADER_NAME);
			throwIfNull(element, XML_HEADER_NAME);
			child = ((Element)header).getChild(XML_HEADER_VALUE);
			throwIfNull(child, XML_HEADER_VALUE);
			
			HttpHeader hh = new HttpHeader(element.getText(), child.getText());
			headers.add(hh);
		}
		
		element = e.getChild(XML_BODY);
		bodyBytes = getBodyFromElement(element);
		
		try {
			URL url = new URL(urlString);
			// Standard methods are tried first and WebDAV methods second; a name neither knows
			// ends in IllegalArgumentException, wrapped below.
			HttpMethod method = HttpMethodSupport.getHttpMethod(methodString);
			if(method == null) {
				method = WebDavMethodSupport.getWebDavMethod(methodString);
			}
			
			if(method == null) {
				throw new IllegalArgumentException("method must not be null: " + methodString);
			}
			
			//get data
			
			final SwingInputDataDocument doc = new SwingInputDataDocument(new PlainDocument());
			// An absent or empty body leaves the new document empty.
			if(bodyBytes != null && bodyBytes.length > 0) {
				//push the data into the document
				final byte [] bodyCopy = bodyBytes;
				// invokeAndWait blocks until the event thread has stored the data, so the document
				// is full before the request is built; invokeAndWait called on the event thread
				// itself throws an Error, hence the direct call there.
				if(!SwingUtilities.isEventDispatchThread()) {
					SwingUtilities.invokeAndWait( new Runnable() {
						public void run() {
							doc.setData(bodyCopy);
						}
					}

					);
				} else {
					doc.setData(bodyCopy);
				}
			}
			
			HttpProxy httpProxy = null;
			
			if(proxyPort != null && proxyHost != null) {
				// The port text must parse as a decimal int; otherwise the NumberFormatException
				// is wrapped into HttpTxModelImporterException.
				int port = Integer.parseInt(proxyPort);
				httpProxy = new HttpProxy(proxyHost, port);
			}
			
			return new DefaultHttpRequest(url, method, headers, doc, httpProxy);
		} catch(Exception ex) {
			throw new HttpTxModelImporterException(ex);
		}
	}
	
	private static byte [] getBodyFromElement(Element e) {
		
		if(e == null) {
			return null;
		}
		
		// Only a body element is accepted; any other element makes this method throw
		// IllegalArgumentException.
		if(!XML_BODY.equals(e.getName())) {
			throw new IllegalArgumentException();
		}
		
		boolean base64 = false;
		
		Attribute encoding = e.getAttribute(XML_ATTR_ENCODING);
		
		// Only an encoding value of base64 triggers decoding; any other value, or no attribute,
		// treats the content as text and encodes it with getBytes in the platform default charset.
		if(encoding != null && XML_ATTR_VALUE_BASE64.equals(encoding.getValue())) {
			base64 = true;
		}
		
		byte [] bodyBytes = null;
		if(!base64) {
			bodyBytes = e.getText().getBytes();
		} else {
			String base64String = e.getText(); 
			//base64 decode it
			bodyBytes = Base64.decodeBase64(base64String.getBytes());
		}
		
		return bodyBytes;
	}

}
