/*
 * Turns a successful raw response body into a parsed JSON tree and hands it to subclasses through
 * onSuccessJson. It keeps the main-thread delivery and child chaining of
 * UiSafeHttpResponseHandler.
 */
package com.solnovio.ttt.net;

import android.content.Context;

import com.solnovio.ttt.utils.GSONUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.io.UnsupportedEncodingException;

public abstract class UiSafeHttpJsonResponseHandler extends UiSafeHttpResponseHandler {

	public static final String TAG = "UiSafeHttpJsonResponseHandler";
	public UiSafeHttpJsonResponseHandler(Context context) {
		super(context);
	}

	public UiSafeHttpJsonResponseHandler(Context context,
			UiSafeHttpResponseHandler childHandler) {
		super(context, childHandler);
	}

	public abstract boolean onSuccessJson(JsonElement resJson);

	@Override
	public boolean onSuccess(byte[] resBody) {
		try {
			String jsonString;
			jsonString = new String(resBody, "UTF-8");
			JsonElement resJson = GSONUtil.getGsonParser().parse(jsonString);
			return onSuccessJson(resJson);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			onFailure(-1, "数据无法解析");
		} catch (JsonParseException e) {
			e.printStackTrace();
			onFailure(-1, "数据无法解析");
		} catch (OutOfMemoryError e) {
		        e.printStackTrace();
		        onFailure(-1, "数据无法解析,请重试");
		}
		return false;
	}

}
