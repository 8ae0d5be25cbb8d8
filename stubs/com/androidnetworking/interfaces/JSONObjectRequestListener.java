/*
 * Small replacement of the Fast Android Networking library (no registry serves it), written
 * from this app's calls only.
 */
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

import org.json.JSONObject;

/**
 * Receives the outcome of ANRequest.getAsJSONObject on the main thread.
 */
public interface JSONObjectRequestListener {

    void onResponse(JSONObject response);

    void onError(ANError anError);
}
