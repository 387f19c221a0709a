/*
 * Stand-in for the response listener of the obfuscated HTTP library com.d.a (see com.d.a.k).
 * Every method is called on the main thread.
 */
package com.d.a.f;

public interface k<T> {
    /**
     * The request starts.
     */
    void b(int what);

    /**
     * The answer arrived and was parsed.
     */
    void a(int what, o<T> response);

    /**
     * The request failed: no connection, an HTTP status other than 200, or a body that does not
     * parse. responseCode is -1 when no status was read.
     */
    void a(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis);

    /**
     * The request is over, after the answer or the failure.
     */
    void a(int what);
}
