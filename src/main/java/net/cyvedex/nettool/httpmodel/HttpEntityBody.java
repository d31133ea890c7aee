/*
 * Declares a body that reports its size and gives its content as bytes.
 */
package net.cyvedex.nettool.httpmodel;

public interface HttpEntityBody {    

    public int size();
    public byte[] getBytes();
}
