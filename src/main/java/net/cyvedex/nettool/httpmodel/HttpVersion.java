/*
 * Represents an HTTP protocol version as major and minor numbers. Its text form is built once, and
 * versions are ordered major first.
 */
package net.cyvedex.nettool.httpmodel;

public class HttpVersion implements Comparable {
    private int major;
    private int minor;
    private String string;
    
    public HttpVersion(int major, int minor) {
        this.major = major;
        this.minor = minor;
        // Caches the text, so (1, 1) always prints as "HTTP/1.1".
        this.string = new StringBuilder("HTTP/").append(major).append('.').append(minor).toString();
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }
    
    public String toString() {
        return string;
    }

    public int compareTo(Object o) {
        if(!(o instanceof HttpVersion)) {
            throw new ClassCastException("Object must be an instance of HttpVersion, and not null.");
        }
        
        HttpVersion other = (HttpVersion)o;
        // The minor number decides only when the majors match: (1, 0) against (1, 1) gives -1, and
        // (2, 0) against (1, 9) gives 1.
        if(major == other.major) {
            return minor - other.minor;
        }
        else {
            return major - other.major;
        }
    }
    
    public boolean equals(Object o) {
        // compareTo throws ClassCastException for null or for objects of other types, so those
        // are not equal here before it is called.
        return (o instanceof HttpVersion) && compareTo(o) == 0;
    }
    
    public int hashCode() {
        // Equal versions hash alike, while (1, 0) and (0, 1) also both hash to 1.
        return major ^ minor;
    }
}
