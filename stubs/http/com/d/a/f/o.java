/*
 * Stand-in for the response class of the obfuscated HTTP library com.d.a (see com.d.a.k).
 */
package com.d.a.f;

public class o<T> {
    private final T result;

    public o(T result) {
        this.result = result;
    }

    /**
     * The parsed body of the answer.
     */
    public T e() {
        return result;
    }
}
