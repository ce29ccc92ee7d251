/*
 * Volley request that sends a local file as the body of an HTTP PUT and delivers the reply text to
 * a listener. The constructor builds a FileEntity with a MIME type from FileUtils.
 * getBodyContentType and getBody read that entity when Volley sends the request, and
 * parseNetworkResponse decodes the reply using the charset named in its headers.
 */
package com.solnovio.ttt.net;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.solnovio.ttt.utils.FileUtils;
import com.solnovio.ttt.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.entity.FileEntity;

public class PutFileRequest extends Request<String> {
    private final Response.Listener<String> mListener;
    private static final String TAG = "PutFileRequest";

    private FileEntity reqEntity;
    private File mUploadFile;

    public PutFileRequest(String url, File file, Response.Listener<String> listener,Response.ErrorListener errorListener) {
        super(Method.PUT, url, errorListener);
        mListener = listener;
        this.mUploadFile = file;
        this.buildEntity();

    }

    /**
     * The entity is built only for a non-null file that exists. Both body overrides read
     * reqEntity, so the file must exist when the request is constructed.
     */
    private void buildEntity() {
        if (this.mUploadFile != null && mUploadFile.exists()) {
            String filePath = mUploadFile.getAbsolutePath();
            this.reqEntity = new FileEntity(mUploadFile, FileUtils.getFileMineType(filePath));
        }
    }

    @Override
    public String getBodyContentType() {
        return this.reqEntity.getContentType().getValue();
    }

    /**
     * The whole file is copied into memory before sending. The IOException is rethrown as
     * AuthFailureError because that is the checked exception Volley's getBody declares.
     */
    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            reqEntity.writeTo(bos);
        } catch (IOException e) {
            // On IOException the request fails instead of sending a partial body.
            VolleyLog.e("IOException writing to ByteArrayOutputStream");
            throw new AuthFailureError("Unable to read upload file", e);
        }
        return bos.toByteArray();

    }

    /**
     * The cache entry comes from the reply headers; an unsupported charset turns the response into
     * a ParseError.
     */
    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        Response<String> result;
        try {
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            Log.d(TAG,
                    ">>>>>>>> jsonString:" + jsonString);
            result = Response.success(jsonString,
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));
        }
        return result;
    }

    @Override
    protected void deliverResponse(String response) {
        mListener.onResponse(response);
    }

}
