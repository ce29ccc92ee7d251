/*
 * Sends app requests and file transfers, and reports their outcome through IHttpResponseHandler
 * callbacks. startQuery wraps an IRequest in an EVCRequest on a shared Volley queue that is
 * created on first use. Uploads go through Apache HttpClient and downloads stream over
 * URLConnection, each on a new thread. uploadFile chains the two: a StorageRequest returns an
 * upload URL, then the file is PUT there. getErrorInfo turns Volley errors into a code and
 * message, preferring a JSON error body from the server.
 */
package com.solnovio.ttt.net;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.solnovio.ttt.SolnoVioApplication;
import com.solnovio.ttt.net.request.StorageRequest;
import com.solnovio.ttt.utils.FileUtils;
import com.solnovio.ttt.utils.JSONUtil;
import com.solnovio.ttt.utils.Log;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkManager {
    public static final String TAG = "NetworkService";

    /**
     * These values are passed as StorageRequest.type by uploadFile's callers.
     */
    public static final String STORAGE_FILE_TYPE_PHOTO = "Photo";//非正式照片
    public static final String STORAGE_FILE_TYPE_AVATAR = "Avatar";//头像
    public static final String STORAGE_FILE_TYPE_IDCARD = "IdCard";//待验证身份证
    public static final String STORAGE_FILE_TYPE_NAME_CARD = "NameCard";//名片

    public static final String STORAGE_FILE_TYPE_MSG_PHOTO = "MsgPhoto ";//消息中的图片
    public static final String STORAGE_FILE_TYPE_MSG_VOICE = "MsgVoice";//消息中的语音
    public static final String STORAGE_FILE_TYPE_MSG_VIDEO = "MsgVideo";//消息中的视频

    public static final String STORAGE_FILE_TYPE_LOGO = "Logo";//公司logo

    /**
     * Created by the first startQuery whose handler is not canceled, then reused for every later
     * query.
     */
    private static RequestQueue mRequestQueue = null;

    /**
     * A null request or handler is only logged, and no callback fires. Success bytes go to
     * trigSuccess unparsed; Volley errors are mapped through getErrorInfo before trigFailure.
     */
    public static void startQuery(final IRequest request, final IHttpResponseHandler handler) {
        if (request == null) {
            Log.e(TAG, "can not send the request, the request is null");
            return;
        }
        if (handler == null) {
            Log.e(TAG, "can not send the request, the response handler is null");
            return;
        }
        Log.d(TAG, ">>>>>>>>>>>startQuery. request:" + request.toString());
        // onStart is called directly rather than trigStart, and before the cancel check, so a
        // handler canceled by then sends nothing.
        handler.onStart();

        if (handler.isCanceled()) {
            Log.d(TAG, ">>>>> network response handler is canceled, abort request(" + request.getUrl() + ")");
        } else {
            if (mRequestQueue == null) {
                // The queue is built with the application instance as its context.
                mRequestQueue = Volley.newRequestQueue(SolnoVioApplication.getInstance());
                mRequestQueue.start();
            }
            EVCRequest EVCRequest = new EVCRequest(request, new Response.Listener<byte[]>() {
                @Override
                public void onResponse(byte[] response) {
                    handler.trigSuccess(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    ErrorInfo errorInfo = getErrorInfo(error);
                    handler.trigFailure(errorInfo.errorCode, errorInfo.errorDesc);
                }
            });
            mRequestQueue.add(EVCRequest);
        }

    }

    /**
     * Asynchronous PUT of the file with no extra headers.
     */
    public static void uploadFileToServer(final String url, final String filePath, final UiSafeHttpResponseHandler handler) {
        uploadFileToServer(url, "PUT", null, filePath, handler);
    }

    /**
     * Blocks the calling thread for the whole transfer. Only the exact string "POST" selects
     * HttpPost; any other method, including null, becomes PUT.
     */
    public static void uploadFileToServerSync(String url, String method, Map<String, String> headers, String filePath, UiSafeHttpResponseHandler handler) {
        File file = new File(filePath);
        // An existing empty file fails at once with -1; a missing file is not caught by this
        // check.
        if (file.exists() && file.length() == 0) {
            handler.trigFailure(-1, "上传文件不存在");
            return;
        }
        HttpClient httpReqClient = new DefaultHttpClient();
        HttpContext httpReqContext = new BasicHttpContext();
        HttpEntityEnclosingRequestBase httpReq;
        if ("POST".equals(method)) {
            httpReq = new HttpPost(url);
        } else {
            httpReq = new HttpPut(url);
        }

        // Taken once before sending and used as the total in every progress callback.
        final long totalSize = file.length();
        try {
            InputStreamEntity isEntity = new InputStreamEntity(file, new InputStreamEntity.ProgressListener() {
                @Override
                public void transferred(long num) {
                    handler.trigProgress(num, totalSize, null);
                }
            });
            httpReq.setEntity(isEntity);
            if (headers != null && headers.size() > 0) {
                for (Iterator<String> key = headers.keySet().iterator(); key.hasNext(); ) {
                    String temp = key.next();
                    httpReq.setHeader(temp, headers.get(temp));
                }
            }

            String strResult = "";
            HttpResponse httpRes = httpReqClient.execute(httpReq, httpReqContext);
            // Stays 0 when there is no status line, which then counts as a failure with status 0.
            int resStatus = 0;
            if (httpRes != null && httpRes.getStatusLine() != null) {
                resStatus = httpRes.getStatusLine().getStatusCode();
            }
            // Only 200 counts as success, so a 201 or 204 reply reaches trigFailure with that
            // status.
            if (resStatus != 200) {
                handler.trigFailure(resStatus, "上传失败");
            } else {
                strResult = EntityUtils.toString(httpRes.getEntity());
                // The reply text is re-encoded with the platform default charset before it is
                // handed on.
                handler.trigSuccess(strResult != null ? strResult.getBytes() : new byte[0]);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            handler.trigFailure(-1, "上传失败");
        } finally {
            // Runs whether execute succeeded or threw, so each call releases its own client.
            httpReqClient.getConnectionManager().shutdown();
        }


    }

    /**
     * The empty-file check runs on the caller's thread, so that failure fires synchronously;
     * otherwise each call starts its own thread, and callbacks come from it.
     */
    public static void uploadFileToServer(final String url, final String method, final Map<String, String> headers, final String filePath, final UiSafeHttpResponseHandler handler) {
        File file = new File(filePath);
        if (file.exists() && file.length() == 0) {
            handler.trigFailure(-1, "上传文件不存在");
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                uploadFileToServerSync(url, method, headers, filePath, handler);
            }
        });
        thread.start();
    }

    /**
     * Two-step upload. The storage request yields upload and fetch URLs, then the file is PUT to
     * the upload URL. Results reach the caller by calling its on methods directly, not its trig
     * methods.
     */
    public static void uploadFile(String type, final String trId, final String smsCode, final String path, final UiSafeHttpJsonResponseHandler handler) {
        Log.d(TAG, ">>>>>>>>>>>uploadFile. type:" + type + " file:" + path);
        if (handler == null) {
            Log.e(TAG, "can not upload file to server, the response handler is null. type:" + type + " file:" + path);
            return;
        }
        StorageRequest storageRequest = new StorageRequest();
        storageRequest.trId = trId;
        storageRequest.smsCode = smsCode;
        storageRequest.contentType = FileUtils.getFileMineType(path);
        storageRequest.type = type;

        // The wrapper handler takes the caller handler's context.
        startQuery(storageRequest, new UiSafeHttpJsonResponseHandler(handler.context) {
            @Override
            public boolean onStart() {
                super.onStart();
                handler.onStart();
                return false;
            }

            @Override
            public boolean onSuccessJson(JsonElement res) {
                //上报后，上传文件到服务器上，并把结果告知handler
                final JsonObject response = res.getAsJsonObject();
                // The storage response must hold string members uploadUrl and fetchUrl; if either
                // is absent, get returns null and this line throws.
                String uploadUrl = response.get("uploadUrl").getAsString();
                String fetchUrl = response.get("fetchUrl").getAsString();
                Log.d("UiSafeHttpJsonResponseHandler", ">>>>>>>>>>>uploadFile. fetch upload url, uploadUrl:" + uploadUrl + " fetchUrl:" + fetchUrl);
                uploadFileToServer(uploadUrl, path, new UiSafeHttpResponseHandler(handler.context) {
                    @Override
                    public boolean onSuccess(byte[] resBody) {
                        Log.d("//", ">>>>>> uploadFileToServer. onSuccess ");
                        // On success the caller receives the storage response, which carries
                        // fetchUrl, and never the upload's reply body.
                        handler.onSuccessJson(response);
                        return false;
                    }

                    @Override
                    public boolean onFailure(int statusCode, String errorInfo) {
                        super.onFailure(statusCode, errorInfo);
                        Log.d("//", ">>>>>>>>> uploadFileToServer onFailure statusCode:" + statusCode + " errorInfo:" + errorInfo);
                        handler.onFailure(statusCode, errorInfo);
                        return false;
                    }

                    @Override
                    public boolean onProgress(long current, long total) {
                        Log.d("//", ">>>>>uploadFileToServer onProgress current:" + current + " total:" + total);
                        handler.onProgress(current, total);
                        return false;
                    }
                });
                // Returns once the upload has been started; the outcome arrives later through the
                // nested handler.
                return false;
            }

            @Override
            public boolean onFailure(int statusCode, String errorInfo) {
                handler.onFailure(statusCode, errorInfo);
                // The failure has already been passed to the caller's onFailure, and returning
                // true stops it at this wrapper.
                return true;
            }
        });
    }

    /**
     * A null handler is only logged. Any existing file at savePath is replaced; if the file can't
     * be created, failure -1 fires and no thread starts.
     */
    public static void downloadFile(final String strUrl, final String savePath, final UiSafeHttpResponseHandler handler) {
        if (handler == null) {
            android.util.Log.e(TAG, "handle is null");
            return;
        }
        File file = new File(savePath);
        if (file.exists()) {
            FileUtils.deleteFile(savePath);
        }
        if (!FileUtils.createFile(savePath)) {
            if (handler != null) {
                handler.trigFailure(-1, "无法保存文件");
            }
        } else {
            // Runs on the caller's thread before the worker begins.
            handler.onStart();

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    URL url;
                    InputStream is = null;
                    OutputStream os = null;
                    try {
                        url = new URL(strUrl);
                        URLConnection con = url.openConnection();
                        // URLConnection reports -1 when the length is unknown, and that -1 is
                        // passed on as the progress total.
                        int contentLength = con.getContentLength();

                        is = con.getInputStream();
                        // Reads up to 1024 bytes at a time; for a 2500-byte body read in full
                        // chunks, progress reports 1024, 2048 and then 2500.
                        byte[] bs = new byte[1024];
                        int len;
                        int readLength = 0;
                        os = new FileOutputStream(savePath);
                        while ((len = is.read(bs)) != -1) {
                            // Checked after each read and before the write, so a chunk read after
                            // cancellation is not written to the file.
                            if (handler.isCanceled()) {
                                handler.trigFailure(IHttpResponseHandler.ERR_USER_CANCELED, "取消下载");
                                break;
                            }
                            readLength += len;
                            os.write(bs, 0, len);
                            // A fresh copy is needed because bs is overwritten by the next read.
                            byte[] data = new byte[len];
                            System.arraycopy(bs, 0, data, 0, len);
                            handler.trigProgress((long) readLength, (long) contentLength, data);
                        }
                        os.flush();
                        os.close();
                        is.close();
                        // The success payload is JSON text holding savePath, not the file's
                        // contents.
                        JsonObject ret = new JsonObject();
                        ret.addProperty("savePath", savePath);
                        handler.trigSuccess(ret.toString().getBytes());
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.trigFailure(-1, "下载失败");
                    } finally {
                        // Covers the exception path; on the normal path the streams were already
                        // closed above.
                        FileUtils.closeQuietly(os);
                        FileUtils.closeQuietly(is);
                    }
                }
            });
            thread.start();

        }
    }

    /**
     * Starts from code -1 and a generic message, so a null error returns those. If the server sent
     * a body that parses as JSON, its errorCode and errorDesc replace the HTTP status at once: a
     * 401 with {"errorCode":1002,"errorDesc":"x"} yields 1002 and "x". Otherwise the HTTP status
     * is kept as the code, and the message is chosen by error type.
     */
    public static ErrorInfo getErrorInfo(VolleyError error) {
        ErrorInfo errorInfo = new ErrorInfo();
        errorInfo.errorCode = -1;
        errorInfo.errorDesc = "获取服务器数据出错了";
        if (error != null) {
            error.printStackTrace();
            if (error.networkResponse != null) {
                errorInfo.errorCode = error.networkResponse.statusCode;
                if (error.networkResponse.data != null) {
                    String strRes = new String(error.networkResponse.data);
                    Log.e(TAG, "server response error:" + strRes);
                    try {
                        JSONObject jsonRes = new JSONObject(strRes);
                        errorInfo.errorCode = JSONUtil.getInt(jsonRes, "errorCode", -1);
                        // null is passed as the fallback when errorDesc is missing.
                        errorInfo.errorDesc = JSONUtil.getString(jsonRes, "errorDesc", null);
                        return errorInfo;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // In Volley, NoConnectionError is a subclass of NetworkError, so it must be tested
            // before the NetworkError branch.
            if (error instanceof NoConnectionError) {
                errorInfo.errorDesc = "无法连接到网络";
            } else if (error instanceof TimeoutError) {
                errorInfo.errorDesc = "网络请求超时";
            } else if (error instanceof AuthFailureError) {
                errorInfo.errorDesc = "用户验证失败，请重新登录后再试";
            } else if (error instanceof ParseError) {
                errorInfo.errorDesc = "服务器返回数据异常";
            } else if (error instanceof ServerError) {
                errorInfo.errorDesc = "远程没正常响应";
            } else if (error instanceof NetworkError) {
                errorInfo.errorDesc = "网络错误";
            } else {
                errorInfo.errorDesc = "未知错误";
            }
        }
        return errorInfo;
    }

    public static class ErrorInfo {
        public int errorCode;
        public String errorDesc;
    }
}
