/*
 * Forwards its byte array to j.au and overrides b() with j.a_2.a.
 */
package com.google.android.gms.common;

final class ct extends j.au {

    ct(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] b() {
        return j.a_2.a("");
    }
}
