/*
 * Sends form-encoded POST requests through Volley to paths under the application's base URL and
 * turns the raw response body into a string. A body equal to one of four status codes triggers an
 * automatic re-login and goes to the error listener instead of the success listener. Any other
 * body goes to the success listener.
 */
package com.peldatro.americanbbw.request;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.peldatro.americanbbw.exApplication;
import com.peldatro.americanbbw.widgets.LoginHelper;

import java.util.Map;

public class ApiRequest extends StringRequest {

    private final Map<String, String> params;

    public ApiRequest(String partialUrl,
                      Map<String, String> params,
                      Response.Listener<String> listener,
                      Response.ErrorListener errorListener) {

        // The given path is appended to exApplication.baseUrl with no separator added, so any
        // slash must come from one side or the other.
        super(Request.Method.POST, exApplication.baseUrl + partialUrl, listener, errorListener);

        this.params = params;

        setShouldCache(false);

        // Uses a 5000 ms initial timeout and allows at most one retry.
        setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));

    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decodes the body with the charset named in the response headers, falling back to
            // Volley's default when none is given. An unknown charset throws and is returned as a
            // ParseError by the catch below.
            String strResponse = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // These status codes mean the session is no longer valid: log in again and fail the request
            switch (strResponse) {
                case "00001":
                    LoginHelper.autoLogin();
                    return Response.error(new ParseError());
                case "00002":
                    LoginHelper.autoLogin();
                    return Response.error(new ParseError());
                case "00003":
                    LoginHelper.autoLogin();
                    return Response.error(new ParseError());
                case "00004":
                    LoginHelper.autoLogin();
                    return Response.error(new ParseError());
                default:
                    return Response.success(strResponse, HttpHeaderParser.parseCacheHeaders(response));
            }
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

}
