/*
 * Builds a GET request for "watchapp.json". Its result is delivered as a WatchAppResponse to the
 * listener, and failures go to the error listener.
 */
package com.velvibex.wristpresenter.api;

import com.android.volley.Request;
import com.android.volley.Response;

public class WristPresenterRequestManager {

    public static WristPresenterRequest<WatchAppResponse> getWatchAppRequest(Response.ErrorListener errorListener,
                                           Response.Listener<WatchAppResponse> listener) {
        return new WristPresenterRequest<WatchAppResponse>(Request.Method.GET, "watchapp.json", errorListener,
                listener, WatchAppResponse.class);
    }
}
