/*
 * Stand-in for ExoMedia's OnCompletionListener (the library is not usable here): only what the app calls.
 */
package com.devbrackets.android.exomedia.listener;

public interface OnCompletionListener {
    void onCompletion();
}
