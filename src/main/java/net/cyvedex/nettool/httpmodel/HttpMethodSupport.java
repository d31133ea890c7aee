package net.cyvedex.nettool.httpmodel;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpMethodSupport {

    /**
     * POST and PUT are built with a true flag; the other methods use the one-argument constructor.
     */
    public static final HttpMethod GET     = new HttpMethod("GET");
    public static final HttpMethod POST    = new HttpMethod("POST", true);
    public static final HttpMethod PUT     = new HttpMethod("PUT", true);
    public static final HttpMethod OPTIONS = new HttpMethod("OPTIONS");
    public static final HttpMethod HEAD    = new HttpMethod("HEAD");
    public static final HttpMethod DELETE  = new HttpMethod("DELETE");
    public static final HttpMethod TRACE   = new HttpMethod("TRACE");

    /**
     * The names are kept in the same order as HTTP_METHODS.
     */
    private static final List<String> HTTP_METHOD_NAMES = Collections.unmodifiableList(Arrays.asList(
                    new String[] { GET.getName(), POST.getName(), PUT.getName(), OPTIONS.getName(), HEAD.getName(), DELETE.getName(), TRACE.getName() }));
            
    private static final List<HttpMethod> HTTP_METHODS = Collections.unmodifiableList(Arrays.asList(
                    new HttpMethod[] { GET, POST, PUT, OPTIONS, HEAD, DELETE, TRACE }));
         
    /**
     * Filled once in the static block and never changed afterwards; it maps each method name to
     * its shared instance.
     */
    private static final Map<String, HttpMethod> HTTP_METHOD_MAP = new HashMap<String, HttpMethod>();
    static {
        for(HttpMethod hm : HTTP_METHODS) {
            HTTP_METHOD_MAP.put(hm.getName(), hm);
        }
    }

    /**
     * Returns a list of the names of all supported HTTP methods.
     * @return returns a list of the names of all supported HTTP methods
     */
    public static List<String> getHttpMethodNames() {
        return HTTP_METHOD_NAMES;
    }
    
    
    /**
     * Returns an unmodifiable list of all supported HTTP methods.
     * @return returns an unmodifiable list of all supported HTTP methods.
     */
    public static List<HttpMethod> getHttpMethods() {
        return HTTP_METHODS;
    }
    
    
    /**
     * Returns the HttpMethod with the given name, or null if no such method can be found.
     * @param name the name of the HTTP method to get the instance of
     * @return the HttpMethod with the given name, or null if no such method can be found.
     */
    public static HttpMethod getHttpMethod(String name) {
        // The lookup is exact and case-sensitive, so "get" returns null.
        return HTTP_METHOD_MAP.get(name);
    }
    
}
