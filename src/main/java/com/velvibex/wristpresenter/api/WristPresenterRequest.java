/*
 * Sends a Volley request to the app's own server and hands the decoded answer to a listener. The
 * full URL is fixed at construction from the server address then in the settings. Volley calls
 * parseNetworkResponse on its worker thread, then deliverResponse with the parsed object. A body
 * that cannot be decoded or parsed becomes a ParseError for the error listener instead.
 */
package com.velvibex.wristpresenter.api;

import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.velvibex.wristpresenter.WristPresenterSettings;

import java.io.UnsupportedEncodingException;

/**
 * A request to the app's own server. The path is resolved against the server address in the
 * settings, and the JSON answer is turned into an instance of the given class.
 */
public class WristPresenterRequest<T> extends Request<T> {
    private Response.Listener<T> listener;
    private Class<T> responseClass;

    public WristPresenterRequest(int method, String path, Response.ErrorListener errorListener,
                                 Response.Listener<T> listener, Class<T> responseClass) {
        super(method, Uri.withAppendedPath(Uri.parse(WristPresenterSettings.getAppServerUrl()), path).toString(),
                errorListener);
        this.listener = listener;
        this.responseClass = responseClass;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the response's Content-Type header, with Volley's default
            // when the header names none.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // Passing the parsed cache headers lets the request queue cache the answer as the
            // server's headers allow.
            return Response.success(new Gson().fromJson(json, responseClass),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            // A JSON body of the wrong shape also ends up here, so callers see one kind of error
            // for both failures.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        // Volley delivers this on the main thread, so the listener may touch views.
        listener.onResponse(response);
    }
}
