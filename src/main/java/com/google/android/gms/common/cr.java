/*
 * Passes its byte array to j.au and supplies b() from j.a_2.a.
 */
package com.google.android.gms.common;

final class cr extends j.au {

    cr(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] b() {
        return j.a_2.a("");
    }
}
