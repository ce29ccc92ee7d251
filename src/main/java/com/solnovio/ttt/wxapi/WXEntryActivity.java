/*
 * Receives callbacks from the WeChat SDK and passes their results on to the app. onCreate hands
 * the launching intent to the SDK, which delivers the parsed request or response to onReq or
 * onResp, and then closes the activity. Login responses are rebroadcast inside the app's own
 * package under the action named in their state field. Any other response is handled as a share,
 * and its error code is saved under a key built from the transaction id.
 */
package com.solnovio.ttt.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.solnovio.ttt.controller.BaseActivity;
import com.solnovio.ttt.service.WeChatService;
import com.solnovio.ttt.utils.ConfigUtil;
import com.solnovio.ttt.utils.Log;
import com.solnovio.ttt.utils.ToastUtil;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {
	
	public static final String TAG = "WXEntryActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			WeChatService.getInstance().getWxapi(this).handleIntent(getIntent(), this);
		} catch (Exception e) {

			e.printStackTrace();
		}
		// finish is called after handling, including after a caught exception, so this activity
		// shows no screen of its own.
		finish();
	}

	@Override
	public void onReq(BaseReq req) {
		// Incoming requests are not acted on, since every type falls through to default.
		switch (req.getType()) {
		default:
			break;
		}
		
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.d("//", ">>>>>>>>>>>>>>>>>>>>> wx onResp trans:"+resp.transaction);
		Log.d("//", ">>>>>>>>>>>>>>>>>>>>> wx onResp errcode:"+String.valueOf(resp.errCode));
        
		Log.d("//", ">>>>>>>>>>>>>>>>>>>>> wx onResp trans:"+resp.transaction);
		
		//登录，为SendAuth.Resp
		if( resp instanceof SendAuth.Resp){
			SendAuth.Resp r = (SendAuth.Resp) resp;
			Log.d("//", ">>>>>>>>>>>>>>>>>>>>> wx SendAuth.Resp.state:"+r.state);
			// The log records only whether a code arrived, not the code itself.
			Log.d("//", ">>>>>>>>>>>>>>>>>>>>> wx SendAuth.Resp.code received:"+(r.code != null));

			// The state field names the broadcast action, so without it nothing is broadcast.
			if (r.state == null || r.state.length() == 0){
				Log.e(TAG, "wechat login has return, but the state parameter is empty");
				return;
			}
			
			Intent intent = new Intent(r.state);
			// setPackage limits delivery to receivers in this app. errCode is always sent and code
			// only on success; cancel and denial also show a toast but are still broadcast.
			intent.setPackage(getPackageName());
			intent.putExtra("errCode", r.errCode);
			
			if (r.errCode == BaseResp.ErrCode.ERR_OK) {
				intent.putExtra("code", r.code);
			} else {
				if (r.errCode == BaseResp.ErrCode.ERR_USER_CANCEL){

					ToastUtil.showToast(this, "取消微信登陆");
				} else if (r.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED) {

					ToastUtil.showToast(this, "微信登陆失败");
				}
			}
			sendBroadcast(intent);

		} else { // 分享

            // A share result is stored under "wxResp:" plus the transaction id, e.g. transaction
            // "abc" gives key "wxResp:abc", so it can be looked up by that id; responses with no
            // transaction id are not stored.
            if (resp.transaction != null && resp.transaction.length() > 0) {
                ConfigUtil.setConfig("wxResp:" + resp.transaction, resp.errCode, false);
            }

            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    break;
                case BaseResp.ErrCode.ERR_UNSUPPORT:
                    break;
                default:
                    break;
            }
        }

	}
}
