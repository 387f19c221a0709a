/*
 * Stand-in for the request class of the obfuscated HTTP library com.d.a (see com.d.a.k): the
 * address of one GET request.
 */
package com.d.a.f;

public class l {
    public final String url;

    public l(String url) {
        this.url = url;
    }
}
