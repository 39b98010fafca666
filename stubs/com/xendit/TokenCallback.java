/*
 * Stand-in for the Xendit payment SDK's TokenCallback (billing, not served): only what the app calls.
 */
package com.xendit;

import com.xendit.Models.Token;
import com.xendit.Models.XenditError;

public abstract class TokenCallback {
    public abstract void onSuccess(Token token);

    public abstract void onError(XenditError error);
}
