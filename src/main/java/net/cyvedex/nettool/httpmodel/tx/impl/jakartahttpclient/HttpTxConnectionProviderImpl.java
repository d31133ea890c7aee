/*
 * Builds a factory for each HTTP and WebDAV method of the tool's own HttpMethod model, and
 * registers it under that method's constant. Each factory yields an httpclient or WebDAV-library
 * method object whose hooks for the User-Agent and Host headers add nothing. The factories are
 * reached through the package-level getHttpClientMethodFactory. As the HttpTxConnectionProvider,
 * the class wraps each request, listener and socket config in a new HttpTxConnectionImpl. It also
 * reports two method groups, "HTTP" and "WebDAV", whose member lists come from HttpMethodSupport
 * and WebDavMethodSupport. All three tables are static, filled once in static initializers and
 * only read afterwards, so every instance of the provider shares them.
 */
package net.cyvedex.nettool.httpmodel.tx.impl.jakartahttpclient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.cyvedex.nettool.httpmodel.HttpMethodSupport;
import net.cyvedex.nettool.httpmodel.HttpRequest;
import net.cyvedex.nettool.httpmodel.WebDavMethodSupport;
import net.cyvedex.nettool.httpmodel.tx.HttpTxConnection;
import net.cyvedex.nettool.httpmodel.tx.HttpTxConnectionListener;
import net.cyvedex.nettool.httpmodel.tx.HttpTxConnectionProvider;
import net.cyvedex.nettool.net.SocketConfig;

import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.methods.OptionsMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.TraceMethod;
import org.apache.webdav.lib.methods.AclMethod;
import org.apache.webdav.lib.methods.BindMethod;
import org.apache.webdav.lib.methods.CheckinMethod;
import org.apache.webdav.lib.methods.CheckoutMethod;
import org.apache.webdav.lib.methods.CopyMethod;
import org.apache.webdav.lib.methods.LabelMethod;
import org.apache.webdav.lib.methods.LockMethod;
import org.apache.webdav.lib.methods.MkWorkspaceMethod;
import org.apache.webdav.lib.methods.MkcolMethod;
import org.apache.webdav.lib.methods.MoveMethod;
import org.apache.webdav.lib.methods.PollMethod;
import org.apache.webdav.lib.methods.PropFindMethod;
import org.apache.webdav.lib.methods.PropPatchMethod;
import org.apache.webdav.lib.methods.RebindMethod;
import org.apache.webdav.lib.methods.ReportMethod;
import org.apache.webdav.lib.methods.SearchMethod;
import org.apache.webdav.lib.methods.SubscribeMethod;
import org.apache.webdav.lib.methods.UnbindMethod;
import org.apache.webdav.lib.methods.UncheckoutMethod;
import org.apache.webdav.lib.methods.UnlockMethod;
import org.apache.webdav.lib.methods.UnsubscribeMethod;
import org.apache.webdav.lib.methods.UpdateMethod;
import org.apache.webdav.lib.methods.VersionControlMethod;

public class HttpTxConnectionProviderImpl implements HttpTxConnectionProvider
{
    /**
     * Each implementation below builds a new method object on every call with `new`, so a caller
     * that asks the same factory twice gets two independent instances and no request state carries
     * over from one to the next.
     */
    interface HttpClientMethodFactory
    {
        HttpMethod createHttpClientMethodInstance() throws IllegalArgumentException;
    }

    /**
     * Keyed by the model's HttpMethod constants and filled only by the static block below. Lookups
     * depend on those constants' equals and hashCode. A key put twice keeps only the factory from
     * the later put, so HttpMethodSupport.DELETE and WebDavMethodSupport.WEBDAV_DELETE must stay
     * distinct keys for both classes to be reachable.
     */
    private static final Map<net.cyvedex.nettool.httpmodel.HttpMethod, HttpClientMethodFactory> METHOD_FACTORIES = new HashMap<>();

    /**
     * Fixed order, "HTTP" then "WebDAV", and wrapped unmodifiable because the same list object is
     * returned to every caller of getSupportedHttpMethodGroups. Each name here must also be a key
     * of SUPPORTED_HTTP_METHODGROUP_MAP, or getMethodsForHttpGroup throws for a group this list
     * advertises.
     */
    private static final List<String> SUPPORTED_HTTP_METHODGROUP_NAMES = Collections.unmodifiableList(Arrays.asList("HTTP",
                                                                                                                   "WebDAV"));

    /**
     * Maps a group name to its method list. The lists are fetched once, at class initialization,
     * and are then handed out as they are, not rebuilt per call.
     */
    private static final Map<String, List<net.cyvedex.nettool.httpmodel.HttpMethod>> SUPPORTED_HTTP_METHODGROUP_MAP = new HashMap<>();

    /**
     * Runs once, when the class is first initialized, so the group lists returned later are those
     * the two support classes gave at that moment.
     */
    static
    {
        SUPPORTED_HTTP_METHODGROUP_MAP.put("HTTP", HttpMethodSupport.getHttpMethods());
        SUPPORTED_HTTP_METHODGROUP_MAP.put("WebDAV", WebDavMethodSupport.getWebDavMethods());
    }

    /**
     * Reads the response that a WebDAV method is about to parse, hands one copy to the method's
     * setResponseStream so the body stays readable for the transaction, and returns another copy
     * for the parser.
     */
    private static InputStream keepResponseBody(final InputStream input, final Consumer<InputStream> setResponseStream)
        throws IOException
    {
        // Reads until end of stream, holding the whole body in memory. An empty body gives a
        // zero-length array, and both streams built from it are then immediately at end.
        final byte[] body = input.readAllBytes();
        // Stored first so the method object keeps a readable body even after the parser below has
        // consumed its own copy.
        setResponseStream.accept(new ByteArrayInputStream(body));
        // A second stream over the same array with its own position. For a 512-byte body, the
        // parser reads all 512 bytes from this copy while the stored copy still starts at offset
        // 0. An IOException from readAllBytes propagates before either copy exists.
        return new ByteArrayInputStream(body);
    }

    // anonymous subclasses of the httpclient methods suppress the User-Agent and
    // Host headers that httpclient would otherwise add to the request; the WebDAV ones
    // that parse an XML response also keep its body readable for the transaction
    static
    {
        // The seven plain HTTP entries (GET, POST, DELETE, HEAD, OPTIONS, PUT, TRACE) override
        // only the two header hooks, so their responses go through the library's default
        // parseResponse untouched.
        METHOD_FACTORIES.put(HttpMethodSupport.GET, new HttpClientMethodFactory()
        {
            public HttpMethod createHttpClientMethodInstance() throws IllegalArgumentException
            {
                // A fresh anonymous subclass instance per call, so a factory can be reused across
                // requests without sharing a method object.
                return new GetMethod()
                {
                    // Empty body: httpclient's hook for adding a User-Agent header adds nothing
                    // for this method object.
                    @Override
                    protected void addUserAgentRequestHeader(final HttpState state, final HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }

                    // Empty body, same as above for the Host header. The parameter type is written
                    // fully qualified but names the same imported httpclient HttpConnection class.
                    @Override
                    protected void addHostRequestHeader(final HttpState state, final org.apache.commons.httpclient.HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }
                };
            }
        });

        // The key is HttpMethodSupport.POST. A model method that is not put into the map has no
        // factory, and getHttpClientMethodFactory returns null for it.
        METHOD_FACTORIES.put(HttpMethodSupport.POST, new HttpClientMethodFactory()
        {
            public HttpMethod createHttpClientMethodInstance() throws IllegalArgumentException
            {
                return new PostMethod()
                {
                    @Override
                    protected void addUserAgentRequestHeader(final HttpState state, final HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }

                    @Override
                    protected void addHostRequestHeader(final HttpState state, final org.apache.commons.httpclient.HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }
                };
            }
        });

        // httpclient's DeleteMethod, keyed by the HTTP constant. The WEBDAV_DELETE entry further
        // down builds the WebDAV library's DeleteMethod instead, so the class used depends on
        // which model constant the request carries.
        METHOD_FACTORIES.put(HttpMethodSupport.DELETE, new HttpClientMethodFactory()
        {
            public HttpMethod createHttpClientMethodInstance() throws IllegalArgumentException
            {
                return new DeleteMethod()
                {
                    @Override
                    protected void addUserAgentRequestHeader(final HttpState state, final HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }

                    @Override
                    protected void addHostRequestHeader(final HttpState state, final org.apache.commons.httpclient.HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }
                };
            }
        });

        METHOD_FACTORIES.put(HttpMethodSupport.HEAD, new HttpClientMethodFactory()
        {
            public HttpMethod createHttpClientMethodInstance() throws IllegalArgumentException
            {
                return new HeadMethod()
                {
                    @Override
                    protected void addUserAgentRequestHeader(final HttpState state, final HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }

                    @Override
                    protected void addHostRequestHeader(final HttpState state, final org.apache.commons.httpclient.HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }
                };
            }
        });

        // httpclient's OptionsMethod for the HTTP constant. WEBDAV_OPTIONS below maps to the
        // WebDAV library's OptionsMethod, which also routes its response through keepResponseBody.
        METHOD_FACTORIES.put(HttpMethodSupport.OPTIONS, new HttpClientMethodFactory()
        {
            public HttpMethod createHttpClientMethodInstance() throws IllegalArgumentException
            {
                return new OptionsMethod()
                {
                    @Override
                    protected void addUserAgentRequestHeader(final HttpState state, final HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }

                    @Override
                    protected void addHostRequestHeader(final HttpState state, final org.apache.commons.httpclient.HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }
                };
            }
        });

        METHOD_FACTORIES.put(HttpMethodSupport.PUT, new HttpClientMethodFactory()
        {
            public HttpMethod createHttpClientMethodInstance() throws IllegalArgumentException
            {
                return new PutMethod()
                {
                    @Override
                    protected void addUserAgentRequestHeader(final HttpState state, final HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }

                    @Override
                    protected void addHostRequestHeader(final HttpState state, final org.apache.commons.httpclient.HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }
                };
            }
        });

        // The one HTTP entry whose method class is built through a constructor argument rather
        // than a no-argument constructor.
        METHOD_FACTORIES.put(HttpMethodSupport.TRACE, new HttpClientMethodFactory()
        {
            public HttpMethod createHttpClientMethodInstance() throws IllegalArgumentException
            {
                // Passes null as the URI. What the method targets is then whatever the library's
                // constructor does with a null URI, plus anything set on the object afterwards.
                return new TraceMethod(null)
                {
                    @Override
                    protected void addUserAgentRequestHeader(final HttpState state, final HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }

                    @Override
                    protected void addHostRequestHeader(final HttpState state, final org.apache.commons.httpclient.HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }
                };
            }
        });

        // From here on, the entries are WebDAV methods. All of them except MKCOL also override
        // parseResponse, so the body is captured before the library parses it.
        METHOD_FACTORIES.put(WebDavMethodSupport.WEBDAV_ACL, new HttpClientMethodFactory()
        {
            public HttpMethod createHttpClientMethodInstance() throws IllegalArgumentException
            {
                return new AclMethod()
                {
                    @Override
                    protected void addUserAgentRequestHeader(final HttpState state, final HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }

                    @Override
                    protected void addHostRequestHeader(final HttpState state, final org.apache.commons.httpclient.HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }

                    // The override keeps the signature and exceptions of the library method. Only
                    // the stream handed to super changes; state and conn pass through unchanged.
                    @Override
                    public void parseResponse(final InputStream input, final HttpState state, final HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // keepResponseBody must be evaluated before super.parseResponse runs,
                        // because the parser consumes its input. The method reference binds
                        // setResponseStream of this same instance, so the stored copy belongs to
                        // the method being parsed.
                        super.parseResponse(keepResponseBody(input, this::setResponseStream), state, conn);
                    }
                };
            }
        });

        METHOD_FACTORIES.put(WebDavMethodSupport.WEBDAV_BIND, new HttpClientMethodFactory()
        {
            public HttpMethod createHttpClientMethodInstance() throws IllegalArgumentException
            {
                return new BindMethod()
                {
                    @Override
                    protected void addUserAgentRequestHeader(final HttpState state, final HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }

                    @Override
                    protected void addHostRequestHeader(final HttpState state, final org.apache.commons.httpclient.HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }

                    @Override
                    public void parseResponse(final InputStream input, final HttpState state, final HttpConnection conn)
                        throws IOException, HttpException
                    {
                        super.parseResponse(keepResponseBody(input, this::setResponseStream), state, conn);
                    }
                };
            }
        });

        METHOD_FACTORIES.put(WebDavMethodSupport.WEBDAV_CHECKIN, new HttpClientMethodFactory()
        {
            public HttpMethod createHttpClientMethodInstance() throws IllegalArgumentException
            {
                return new CheckinMethod()
                {
                    @Override
                    protected void addUserAgentRequestHeader(final HttpState state, final HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }

                    @Override
                    protected void addHostRequestHeader(final HttpState state, final org.apache.commons.httpclient.HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }

                    @Override
                    public void parseResponse(final InputStream input, final HttpState state, final HttpConnection conn)
                        throws IOException, HttpException
                    {
                        super.parseResponse(keepResponseBody(input, this::setResponseStream), state, conn);
                    }
                };
            }
        });

        METHOD_FACTORIES.put(WebDavMethodSupport.WEBDAV_CHECKOUT, new HttpClientMethodFactory()
        {
            public HttpMethod createHttpClientMethodInstance() throws IllegalArgumentException
            {
                return new CheckoutMethod()
                {
                    @Override
                    protected void addUserAgentRequestHeader(final HttpState state, final HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }

                    @Override
                    protected void addHostRequestHeader(final HttpState state, final org.apache.commons.httpclient.HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }

                    @Override
                    public void parseResponse(final InputStream input, final HttpState state, final HttpConnection conn)
                        throws IOException, HttpException
                    {
                        super.parseResponse(keepResponseBody(input, this::setResponseStream), state, conn);
                    }
                };
            }
        });

        METHOD_FACTORIES.put(WebDavMethodSupport.WEBDAV_COPY, new HttpClientMethodFactory()
        {
            public HttpMethod createHttpClientMethodInstance() throws IllegalArgumentException
            {
                return new CopyMethod()
                {
                    @Override
                    protected void addUserAgentRequestHeader(final HttpState state, final HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }

                    @Override
                    protected void addHostRequestHeader(final HttpState state, final org.apache.commons.httpclient.HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }

                    @Override
                    public void parseResponse(final InputStream input, final HttpState state, final HttpConnection conn)
                        throws IOException, HttpException
                    {
                        super.parseResponse(keepResponseBody(input, this::setResponseStream), state, conn);
                    }
                };
            }
        });

        // Written fully qualified because the simple name DeleteMethod is already imported for
        // httpclient's HTTP DELETE.
        METHOD_FACTORIES.put(WebDavMethodSupport.WEBDAV_DELETE, new HttpClientMethodFactory()
        {
            public HttpMethod createHttpClientMethodInstance() throws IllegalArgumentException
            {
                // Built from the WebDAV library's class and, unlike the HTTP DELETE entry, given
                // the parseResponse override.
                return new org.apache.webdav.lib.methods.DeleteMethod()
                {
                    @Override
                    protected void addUserAgentRequestHeader(final HttpState state, final HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }

                    @Override
                    protected void addHostRequestHeader(final HttpState state, final org.apache.commons.httpclient.HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }

                    @Override
                    public void parseResponse(final InputStream input, final HttpState state, final HttpConnection conn)
                        throws IOException, HttpException
                    {
                        super.parseResponse(keepResponseBody(input, this::setResponseStream), state, conn);
                    }
                };
            }
        });

        // Same shape as the other WebDAV entries: empty header hooks plus the body-preserving
        // parseResponse.
        METHOD_FACTORIES.put(WebDavMethodSupport.WEBDAV_LABEL, new HttpClientMethodFactory()
        {
            public HttpMethod createHttpClientMethodInstance() throws IllegalArgumentException
            {
                return new LabelMethod()
                {
                    @Override
                    protected void addUserAgentRequestHeader(final HttpState state, final HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }

                    @Override
                    protected void addHostRequestHeader(final HttpState state, final org.apache.commons.httpclient.HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }

                    @Override
                    public void parseResponse(final InputStream input, final HttpState state, final HttpConnection conn)
                        throws IOException, HttpException
                    {
                        super.parseResponse(keepResponseBody(input, this::setResponseStream), state, conn);
                    }
                };
            }
        });

        METHOD_FACTORIES.put(WebDavMethodSupport.WEBDAV_LOCK, new HttpClientMethodFactory()
        {
            public HttpMethod createHttpClientMethodInstance() throws IllegalArgumentException
            {
                return new LockMethod()
                {
                    @Override
                    protected void addUserAgentRequestHeader(final HttpState state, final HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }

                    @Override
                    protected void addHostRequestHeader(final HttpState state, final org.apache.commons.httpclient.HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }

                    @Override
                    public void parseResponse(final InputStream input, final HttpState state, final HttpConnection conn)
                        throws IOException, HttpException
                    {
                        super.parseResponse(keepResponseBody(input, this::setResponseStream), state, conn);
                    }
                };
            }
        });

        // MKCOL gets only the two header overrides and no parseResponse override. Its response
        // therefore takes the library's own parse path, and keepResponseBody is not applied to it.
        METHOD_FACTORIES.put(WebDavMethodSupport.WEBDAV_MKCOL, new HttpClientMethodFactory()
        {
            public HttpMethod createHttpClientMethodInstance() throws IllegalArgumentException
            {
                return new MkcolMethod()
                {
                    @Override
                    protected void addUserAgentRequestHeader(final HttpState state, final HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }

                    @Override
                    protected void addHostRequestHeader(final HttpState state, final org.apache.commons.httpclient.HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }
                };
            }
        });

        METHOD_FACTORIES.put(WebDavMethodSupport.WEBDAV_MKWORKSPACE, new HttpClientMethodFactory()
        {
            public HttpMethod createHttpClientMethodInstance() throws IllegalArgumentException
            {
                return new MkWorkspaceMethod()
                {
                    @Override
                    protected void addUserAgentRequestHeader(final HttpState state, final HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }

                    @Override
                    protected void addHostRequestHeader(final HttpState state, final org.apache.commons.httpclient.HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }

                    @Override
                    public void parseResponse(final InputStream input, final HttpState state, final HttpConnection conn)
                        throws IOException, HttpException
                    {
                        super.parseResponse(keepResponseBody(input, this::setResponseStream), state, conn);
                    }
                };
            }
        });

        METHOD_FACTORIES.put(WebDavMethodSupport.WEBDAV_MOVE, new HttpClientMethodFactory()
        {
            public HttpMethod createHttpClientMethodInstance() throws IllegalArgumentException
            {
                return new MoveMethod()
                {
                    @Override
                    protected void addUserAgentRequestHeader(final HttpState state, final HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }

                    @Override
                    protected void addHostRequestHeader(final HttpState state, final org.apache.commons.httpclient.HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }

                    @Override
                    public void parseResponse(final InputStream input, final HttpState state, final HttpConnection conn)
                        throws IOException, HttpException
                    {
                        super.parseResponse(keepResponseBody(input, this::setResponseStream), state, conn);
                    }
                };
            }
        });

        METHOD_FACTORIES.put(WebDavMethodSupport.WEBDAV_OPTIONS, new HttpClientMethodFactory()
        {
            public HttpMethod createHttpClientMethodInstance() throws IllegalArgumentException
            {
                // Fully qualified for the same reason as the WebDAV DeleteMethod: the simple name
                // OptionsMethod refers to httpclient's import.
                return new org.apache.webdav.lib.methods.OptionsMethod()
                {
                    @Override
                    protected void addUserAgentRequestHeader(final HttpState state, final HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }

                    @Override
                    protected void addHostRequestHeader(final HttpState state, final org.apache.commons.httpclient.HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }

                    @Override
                    public void parseResponse(final InputStream input, final HttpState state, final HttpConnection conn)
                        throws IOException, HttpException
                    {
                        super.parseResponse(keepResponseBody(input, this::setResponseStream), state, conn);
                    }
                };
            }
        });

        METHOD_FACTORIES.put(WebDavMethodSupport.WEBDAV_POLL, new HttpClientMethodFactory()
        {
            public HttpMethod createHttpClientMethodInstance() throws IllegalArgumentException
            {
                return new PollMethod()
                {
                    @Override
                    protected void addUserAgentRequestHeader(final HttpState state, final HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }

                    @Override
                    protected void addHostRequestHeader(final HttpState state, final org.apache.commons.httpclient.HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }

                    @Override
                    public void parseResponse(final InputStream input, final HttpState state, final HttpConnection conn)
                        throws IOException, HttpException
                    {
                        super.parseResponse(keepResponseBody(input, this::setResponseStream), state, conn);
                    }
                };
            }
        });

        // PROPFIND's body goes through keepResponseBody like the other parsing entries, so it
        // stays readable after parsing.
        METHOD_FACTORIES.put(WebDavMethodSupport.WEBDAV_PROPFIND, new HttpClientMethodFactory()
        {
            public HttpMethod createHttpClientMethodInstance() throws IllegalArgumentException
            {
                return new PropFindMethod()
                {
                    @Override
                    protected void addUserAgentRequestHeader(final HttpState state, final HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }

                    @Override
                    protected void addHostRequestHeader(final HttpState state, final org.apache.commons.httpclient.HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }

                    @Override
                    public void parseResponse(final InputStream input, final HttpState state, final HttpConnection conn)
                        throws IOException, HttpException
                    {
                        super.parseResponse(keepResponseBody(input, this::setResponseStream), state, conn);
                    }
                };
            }
        });

        METHOD_FACTORIES.put(WebDavMethodSupport.WEBDAV_PROPPATCH, new HttpClientMethodFactory()
        {
            public HttpMethod createHttpClientMethodInstance() throws IllegalArgumentException
            {
                return new PropPatchMethod()
                {
                    @Override
                    protected void addUserAgentRequestHeader(final HttpState state, final HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }

                    @Override
                    protected void addHostRequestHeader(final HttpState state, final org.apache.commons.httpclient.HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }

                    @Override
                    public void parseResponse(final InputStream input, final HttpState state, final HttpConnection conn)
                        throws IOException, HttpException
                    {
                        super.parseResponse(keepResponseBody(input, this::setResponseStream), state, conn);
                    }
                };
            }
        });

        METHOD_FACTORIES.put(WebDavMethodSupport.WEBDAV_REBIND, new HttpClientMethodFactory()
        {
            public HttpMethod createHttpClientMethodInstance() throws IllegalArgumentException
            {
                return new RebindMethod()
                {
                    @Override
                    protected void addUserAgentRequestHeader(final HttpState state, final HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }

                    @Override
                    protected void addHostRequestHeader(final HttpState state, final org.apache.commons.httpclient.HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }

                    @Override
                    public void parseResponse(final InputStream input, final HttpState state, final HttpConnection conn)
                        throws IOException, HttpException
                    {
                        super.parseResponse(keepResponseBody(input, this::setResponseStream), state, conn);
                    }
                };
            }
        });

        // REPORT follows the same pattern: empty header hooks, with the parser given its own
        // in-memory copy of the body.
        METHOD_FACTORIES.put(WebDavMethodSupport.WEBDAV_REPORT, new HttpClientMethodFactory()
        {
            public HttpMethod createHttpClientMethodInstance() throws IllegalArgumentException
            {
                return new ReportMethod()
                {
                    @Override
                    protected void addUserAgentRequestHeader(final HttpState state, final HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }

                    @Override
                    protected void addHostRequestHeader(final HttpState state, final org.apache.commons.httpclient.HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }

                    @Override
                    public void parseResponse(final InputStream input, final HttpState state, final HttpConnection conn)
                        throws IOException, HttpException
                    {
                        super.parseResponse(keepResponseBody(input, this::setResponseStream), state, conn);
                    }
                };
            }
        });

        METHOD_FACTORIES.put(WebDavMethodSupport.WEBDAV_SEARCH, new HttpClientMethodFactory()
        {
            public HttpMethod createHttpClientMethodInstance() throws IllegalArgumentException
            {
                return new SearchMethod()
                {
                    @Override
                    protected void addUserAgentRequestHeader(final HttpState state, final HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }

                    @Override
                    protected void addHostRequestHeader(final HttpState state, final org.apache.commons.httpclient.HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }

                    @Override
                    public void parseResponse(final InputStream input, final HttpState state, final HttpConnection conn)
                        throws IOException, HttpException
                    {
                        super.parseResponse(keepResponseBody(input, this::setResponseStream), state, conn);
                    }
                };
            }
        });

        METHOD_FACTORIES.put(WebDavMethodSupport.WEBDAV_SUBSCRIBE, new HttpClientMethodFactory()
        {
            public HttpMethod createHttpClientMethodInstance() throws IllegalArgumentException
            {
                return new SubscribeMethod()
                {
                    @Override
                    protected void addUserAgentRequestHeader(final HttpState state, final HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }

                    @Override
                    protected void addHostRequestHeader(final HttpState state, final org.apache.commons.httpclient.HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }

                    @Override
                    public void parseResponse(final InputStream input, final HttpState state, final HttpConnection conn)
                        throws IOException, HttpException
                    {
                        super.parseResponse(keepResponseBody(input, this::setResponseStream), state, conn);
                    }
                };
            }
        });

        METHOD_FACTORIES.put(WebDavMethodSupport.WEBDAV_UNBIND, new HttpClientMethodFactory()
        {
            public HttpMethod createHttpClientMethodInstance() throws IllegalArgumentException
            {
                return new UnbindMethod()
                {
                    @Override
                    protected void addUserAgentRequestHeader(final HttpState state, final HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }

                    @Override
                    protected void addHostRequestHeader(final HttpState state, final org.apache.commons.httpclient.HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }

                    @Override
                    public void parseResponse(final InputStream input, final HttpState state, final HttpConnection conn)
                        throws IOException, HttpException
                    {
                        super.parseResponse(keepResponseBody(input, this::setResponseStream), state, conn);
                    }
                };
            }
        });

        METHOD_FACTORIES.put(WebDavMethodSupport.WEBDAV_UNCHECKOUT, new HttpClientMethodFactory()
        {
            public HttpMethod createHttpClientMethodInstance() throws IllegalArgumentException
            {
                return new UncheckoutMethod()
                {
                    @Override
                    protected void addUserAgentRequestHeader(final HttpState state, final HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }

                    @Override
                    protected void addHostRequestHeader(final HttpState state, final org.apache.commons.httpclient.HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }

                    @Override
                    public void parseResponse(final InputStream input, final HttpState state, final HttpConnection conn)
                        throws IOException, HttpException
                    {
                        super.parseResponse(keepResponseBody(input, this::setResponseStream), state, conn);
                    }
                };
            }
        });

        METHOD_FACTORIES.put(WebDavMethodSupport.WEBDAV_UNLOCK, new HttpClientMethodFactory()
        {
            public HttpMethod createHttpClientMethodInstance() throws IllegalArgumentException
            {
                return new UnlockMethod()
                {
                    @Override
                    protected void addUserAgentRequestHeader(final HttpState state, final HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }

                    @Override
                    protected void addHostRequestHeader(final HttpState state, final org.apache.commons.httpclient.HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }

                    @Override
                    public void parseResponse(final InputStream input, final HttpState state, final HttpConnection conn)
                        throws IOException, HttpException
                    {
                        super.parseResponse(keepResponseBody(input, this::setResponseStream), state, conn);
                    }
                };
            }
        });

        METHOD_FACTORIES.put(WebDavMethodSupport.WEBDAV_UNSUBSCRIBE, new HttpClientMethodFactory()
        {
            public HttpMethod createHttpClientMethodInstance() throws IllegalArgumentException
            {
                return new UnsubscribeMethod()
                {
                    @Override
                    protected void addUserAgentRequestHeader(final HttpState state, final HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }

                    @Override
                    protected void addHostRequestHeader(final HttpState state, final org.apache.commons.httpclient.HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }

                    @Override
                    public void parseResponse(final InputStream input, final HttpState state, final HttpConnection conn)
                        throws IOException, HttpException
                    {
                        super.parseResponse(keepResponseBody(input, this::setResponseStream), state, conn);
                    }
                };
            }
        });

        // UPDATE also buffers its whole response in memory before parsing, as every entry with the
        // parseResponse override does.
        METHOD_FACTORIES.put(WebDavMethodSupport.WEBDAV_UPDATE, new HttpClientMethodFactory()
        {
            public HttpMethod createHttpClientMethodInstance() throws IllegalArgumentException
            {
                return new UpdateMethod()
                {
                    @Override
                    protected void addUserAgentRequestHeader(final HttpState state, final HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }

                    @Override
                    protected void addHostRequestHeader(final HttpState state, final org.apache.commons.httpclient.HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }

                    @Override
                    public void parseResponse(final InputStream input, final HttpState state, final HttpConnection conn)
                        throws IOException, HttpException
                    {
                        super.parseResponse(keepResponseBody(input, this::setResponseStream), state, conn);
                    }
                };
            }
        });

        // Last entry. Any model constant in the WebDAV group list without a put in this block has
        // no factory and yields null from getHttpClientMethodFactory.
        METHOD_FACTORIES.put(WebDavMethodSupport.WEBDAV_VERSIONCONTROL, new HttpClientMethodFactory()
        {
            public HttpMethod createHttpClientMethodInstance() throws IllegalArgumentException
            {
                return new VersionControlMethod()
                {
                    @Override
                    protected void addUserAgentRequestHeader(final HttpState state, final HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }

                    @Override
                    protected void addHostRequestHeader(final HttpState state, final org.apache.commons.httpclient.HttpConnection conn)
                        throws IOException, HttpException
                    {
                        // does nothing
                    }

                    @Override
                    public void parseResponse(final InputStream input, final HttpState state, final HttpConnection conn)
                        throws IOException, HttpException
                    {
                        super.parseResponse(keepResponseBody(input, this::setResponseStream), state, conn);
                    }
                };
            }
        });

    }

    /**
     * Package-private lookup into METHOD_FACTORIES. It returns null, without throwing, when the
     * method has no factory. A null argument also gives null, since HashMap accepts a null key and
     * none is stored.
     */
    static HttpClientMethodFactory getHttpClientMethodFactory(final net.cyvedex.nettool.httpmodel.HttpMethod httpMethod)
    {
        return METHOD_FACTORIES.get(httpMethod);
    }

    /**
     * Holds no state. Every table is static, so all instances behave identically.
     */
    public HttpTxConnectionProviderImpl()
    {
    }

    /**
     * Creates a new HttpTxConnectionImpl on every call. The request, listener and socket config
     * are passed on as given, with no checks here.
     */
    public HttpTxConnection getConnection(final HttpRequest httpRequest,
                                          final HttpTxConnectionListener httpTxConnectionListener,
                                          final SocketConfig socketConfig)
    {
        return new HttpTxConnectionImpl(httpRequest, httpTxConnectionListener, socketConfig);
    }

    /**
     * Returns the same unmodifiable list object every time; attempts to modify it throw
     * UnsupportedOperationException.
     */
    public List<String> getSupportedHttpMethodGroups()
    {
        return SUPPORTED_HTTP_METHODGROUP_NAMES;
    }

    /**
     * Case-sensitive lookup of a group's methods. "HTTP" returns the list from HttpMethodSupport,
     * while "http" fails the check below.
     */
    public List<net.cyvedex.nettool.httpmodel.HttpMethod> getMethodsForHttpGroup(final String methodGroup)
    {
        // The check runs first so that an unknown name fails loudly instead of returning null. A
        // null name is also rejected, because the map holds no null key, giving the message
        // "Unknown method group: null".
        if (!SUPPORTED_HTTP_METHODGROUP_MAP.containsKey(methodGroup))
        {
            throw new IllegalArgumentException("Unknown method group: " + methodGroup);
        }
        // Returns the stored list itself, the one fetched when the class was initialized, not a
        // copy.
        return SUPPORTED_HTTP_METHODGROUP_MAP.get(methodGroup);
    }

}
