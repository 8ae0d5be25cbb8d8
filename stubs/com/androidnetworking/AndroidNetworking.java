/*
 * Small replacement of the Fast Android Networking library (no registry serves it), written
 * from this app's calls only: initialize, post and upload.
 */
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

/**
 * Entry point that starts the request builders.
 */
public class AndroidNetworking {

    private static Context context;

    /**
     * Keeps the application context; the requests need nothing else from it.
     */
    public static void initialize(Context context) {
        // The library sets up its request queue and client here; this stub only stores the
        // context.
        AndroidNetworking.context = context;
    }

    /**
     * A POST with a JSON body or form-encoded parameters.
     */
    public static ANRequest.PostRequestBuilder post(String url) {
        return new ANRequest.PostRequestBuilder(url);
    }

    /**
     * A multipart/form-data POST.
     */
    public static ANRequest.MultiPartBuilder upload(String url) {
        return new ANRequest.MultiPartBuilder(url);
    }
}
