/*
 * Hands its bytes to j.au's constructor; b() returns j.a_2.a's result.
 */
package com.google.android.gms.common;

final class cs extends j.au {

    cs(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] b() {
        return j.a_2.a("");
    }
}
