/*
 * Exception for SDK failures that carries a fixed English detail message together with an Android
 * string resource id, so the UI can show localized text through getLocalizedMessage(Context). The
 * static factories build the two kinds in use: apiException for an unavailable service and
 * sessionException for a failed user action. Each factory can optionally wrap a cause.
 */
package com.cyrotro.flambesdk;

import android.content.Context;

import cyrotro.flambesdk.R;

public class FlambeSDKException extends Exception {

    private int messageId;

    public FlambeSDKException(String detailMessage, Throwable throwable, int messageId) {
        super(detailMessage, throwable);
        this.messageId = messageId;
    }

    public FlambeSDKException(String detailMessage, int messageId) {
        super(detailMessage);
        this.messageId = messageId;
    }

    public static FlambeSDKException apiException() {
        return new FlambeSDKException("Service currently unavailable", R.string.apiException);
    }

    public static FlambeSDKException apiException(Throwable cause) {
        return new FlambeSDKException("Service currently unavailable", cause, R.string.apiException);
    }

    public static FlambeSDKException sessionException() {
        return new FlambeSDKException("Unable to perform action", R.string.sessionException);
    }

    public static FlambeSDKException sessionException(Throwable cause) {
        return new FlambeSDKException("Unable to perform action", cause, R.string.sessionException);
    }

    /**
     * Resolves messageId against the given context's resources, so the id must exist in that
     * context's app.
     */
    public String getLocalizedMessage(Context context) {
        return context.getString(messageId);
    }
}
