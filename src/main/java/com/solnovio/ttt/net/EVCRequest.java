package com.solnovio.ttt.net;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.utils.GSONUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The Volley request NetworkManager sends for an IRequest. GET and DELETE carry the params in the
 * query string; POST, PUT and PATCH carry them as a JSON object body. The access token, when there is
 * one, goes into the query string of every request. The response body is delivered as raw bytes.
 */
class EVCRequest extends Request<byte[]> {
    private static final String PROTOCOL_CHARSET = "utf-8";
    private static final String PROTOCOL_CONTENT_TYPE = "application/json; charset=" + PROTOCOL_CHARSET;

    private final Response.Listener<byte[]> mListener;
    private final Map<String, Object> mParams;

    public EVCRequest(IRequest request, Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
        super(request.getMethod(), buildUrl(request), errorListener);
        mListener = listener;
        mParams = request.getParams();
        // The app keeps its own response cache (CacheService), so Volley's is not used.
        setShouldCache(false);
    }

    /**
     * The URL is trimmed first, as some paths end with a stray space. GET and DELETE get every param
     * in the query; other methods only the token. "&" joins when the URL already holds a "?".
     */
    private static String buildUrl(IRequest request) {
        String url = request.getUrl().trim();
        Map<String, Object> query = new HashMap<String, Object>();
        int method = request.getMethod();
        if (method == Method.GET || method == Method.DELETE) {
            Map<String, Object> params = request.getParams();
            if (params != null) {
                query.putAll(params);
            }
        }
        String token = AccountService.getInstance().getAccessToken();
        if (token != null && token.length() > 0 && query.get("access_token") == null) {
            query.put("access_token", token);
        }

        StringBuilder sb = new StringBuilder(url);
        boolean hasQuery = url.indexOf('?') >= 0;
        for (Map.Entry<String, Object> entry : query.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            sb.append(hasQuery ? '&' : '?');
            hasQuery = true;
            sb.append(encode(entry.getKey())).append('=').append(encode(toQueryValue(entry.getValue())));
        }
        return sb.toString();
    }

    /**
     * Enums by name, collections comma-joined (cates=1,2), everything else by String.valueOf.
     */
    private static String toQueryValue(Object value) {
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Collection) {
            StringBuilder sb = new StringBuilder();
            for (Iterator<?> it = ((Collection<?>) value).iterator(); it.hasNext(); ) {
                Object item = it.next();
                if (item == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(toQueryValue(item));
            }
            return sb.toString();
        }
        return String.valueOf(value);
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, PROTOCOL_CHARSET);
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }

    /**
     * Only asked for by POST, PUT and PATCH. Null values are left out of the object.
     */
    @Override
    public byte[] getBody() throws AuthFailureError {
        Gson gson = GSONUtil.getGsonInstence();
        JsonObject body = new JsonObject();
        if (mParams != null) {
            for (Map.Entry<String, Object> entry : mParams.entrySet()) {
                if (entry.getValue() != null) {
                    body.add(entry.getKey(), gson.toJsonTree(entry.getValue()));
                }
            }
        }
        try {
            return body.toString().getBytes(PROTOCOL_CHARSET);
        } catch (UnsupportedEncodingException e) {
            return body.toString().getBytes();
        }
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        mListener.onResponse(response);
    }
}
