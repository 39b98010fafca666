/*
 * Stand-in for ExoMedia's OnPreparedListener (the library is not usable here): only what the app calls.
 */
package com.devbrackets.android.exomedia.listener;

public interface OnPreparedListener {
    void onPrepared();
}
