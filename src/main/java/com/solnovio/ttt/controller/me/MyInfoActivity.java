/*
 * Shows and edits the signed-in user's profile: avatar, one-line intro, and which phone, email and
 * WeChat accounts are bound. A new avatar goes from the camera or gallery to the system crop
 * intent, which writes to cutPhotoPath. The cropped file is decoded, re-saved as JPEG, scaled into
 * a temp file and uploaded. The returned URL is then sent as a profile update and stored in
 * AccountService.me. Intro edits go through TextEditActivity and come back in onActivityResult.
 * The temp-file paths survive recreation through the saved-instance bundle and are deleted in
 * onDestroy, where the WeChat bind receiver, registered on first tap, is also unregistered.
 */
package com.solnovio.ttt.controller.me;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnovio.ttt.Manifest;
import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.BaseActivity;
import com.solnovio.ttt.model.Account;
import com.solnovio.ttt.model.Const;
import com.solnovio.ttt.model.User;
import com.solnovio.ttt.net.CacheJsonResponseHandler;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.ProgressBarResponseHandler;
import com.solnovio.ttt.net.UiSafeHttpJsonResponseHandler;
import com.solnovio.ttt.net.request.ReqPutMe;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.service.FileStoreService;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.utils.ImageLoaderUtils;
import com.solnovio.ttt.utils.ImagePickerUtils;
import com.solnovio.ttt.utils.ImageUtils;
import com.solnovio.ttt.utils.Log;
import com.solnovio.ttt.utils.MediaUtils;
import com.solnovio.ttt.utils.ToastUtil;
import com.solnovio.ttt.view.base.TitleDefault;
import com.solnovio.ttt.view.dialog.DialogList;
import com.solnovio.ttt.view.dialog.DialogWaittingProgress;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.modelbase.BaseResp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

// 个人信息
public class MyInfoActivity extends BaseActivity {

	/**
	 * Key read from the upload response JSON to get the URL of the uploaded avatar.
	 */
	private static final String TAG = "MyInfoActivity";
	public static final String RESULT_FETCH_URL = "fetchUrl";
	/**
	 * Public request codes; they differ from the private 101–103 codes below, so onActivityResult
	 * can tell every source apart in one switch.
	 */
	public static final int REQUEST_UPLOAD_PHOTO = 1;
	public static final int REQUEST_EDIT_DEAC   = 2;
	
	private TitleDefault mDefaultTitle;
	private ImageView imgPhoto;
	private TextView lbDesc;
	private TextView lbPhone;
	private TextView lbWeChat;
	private TextView lbEmail;
	private View panelPhoto;
	private View panelDesc;
	private View panelWeChat;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_info_activity);
		// The camera and crop activities can outlive this one; after recreation onActivityResult
		// still needs these paths to find the files they wrote.
		if (savedInstanceState != null) {
			takePhotoPath = savedInstanceState.getString("takePhotoPath");
			cutPhotoPath = savedInstanceState.getString("cutPhotoPath");
		}
		bindViews();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("takePhotoPath", takePhotoPath);
		outState.putString("cutPhotoPath", cutPhotoPath);
	}
	
	@Override
	protected void onDestroy() {
		// The receiver is only registered after the first WeChat tap, and unregistering one that
		// was never registered throws, hence the null check.
		if (wxLoginReceiver!=null) {
			this.unregisterReceiver(wxLoginReceiver); // 微信登录广播
			Log.d("//", ">>>>>>>>>>>>>>>>>>>>> wx unregist bind receiver:");
		}
		
		// Any of these may be null if that step never ran; nulls are skipped and the delete result
		// is ignored.
		String[] delFiles = {
				cutPhotoPath,
				takePhotoPath,
				uploadFilePath
		};
		
		for (String delFile : delFiles) {
			if (delFile != null) {
				File deleteFile = new File(delFile);
				if (deleteFile.exists()) {
					deleteFile.delete();
				}
			}
		}
		
		super.onDestroy();
	}
	
	private void bindViews() {
		mDefaultTitle = (TitleDefault) findViewById(R.id.titleDefault);
		mDefaultTitle.setTitle("个人信息");
		
		imgPhoto = (ImageView) findViewById(R.id.imgPhoto);
		lbDesc = (TextView) findViewById(R.id.lbDesc);
		lbPhone = (TextView) findViewById(R.id.lbPhone);
		lbWeChat = (TextView) findViewById(R.id.lbWeChat);
		lbEmail = (TextView) findViewById(R.id.lbEmail);
		panelPhoto = findViewById(R.id.panelPhoto);
		panelDesc = findViewById(R.id.panelDesc);
		panelWeChat = findViewById(R.id.panelWeChat);
		
		panelPhoto.setOnClickListener(onClickPanelPhoto);
		panelDesc.setOnClickListener(onClickPanelDesc);
		panelWeChat.setOnClickListener(onClickPanelWeChat);
		
		// Shows the cached user at once, then fetches the bound-account list from the server.
		showMyInfor();
		loadMyAcconts();
	}
	
	private void loadMyAcconts() {
		// The handler reports whether data came from the "/accounts" cache; both cases are treated
		// the same here.
		AccountService.getInstance().loadMyAccount(this, new CacheJsonResponseHandler(MyInfoActivity.this, "/accounts") {
			@Override
			public boolean onSuccessJson(JsonElement response, boolean fromCache) {
				JsonObject res = response.getAsJsonObject();
				//因为fromjson泛型的时候，在运行时会出现泛型擦除的问题，所以我们需要为它提供我们外嵌类的Type。
				List<Account> accounts = GSONUtil.getGsonInstence().fromJson(res.get("data"), new TypeToken<List<Account>>() {}.getType());
				// Labels are cleared first so a second callback does not keep old values. Each
				// account fills the label of its type, so with two accounts of one type the last
				// wins. Example: a single Mobile account shows its number, and email and WeChat
				// fall through to "未绑定" below. An account whose string is empty also ends up as
				// "未绑定".
				lbEmail.setText("");
				lbPhone.setText("");
				lbWeChat.setText("");
				if (accounts != null && accounts.size() > 0) {
					for (Account account : accounts) {
						if (account.type == Const.AccountType.Email) {
							lbEmail.setText(account.account);
						} else if (account.type == Const.AccountType.Mobile) {
							lbPhone.setText(account.account);
						} else if (account.type == Const.AccountType.WxApp){
							lbWeChat.setText("已绑定");
						}
					}
				}
				
				if (lbPhone.getText().length() == 0) {
					lbPhone.setText("未绑定");
				}
				if (lbWeChat.getText().length() == 0) {
					lbWeChat.setText("未绑定");
				}
				if (lbEmail.getText().length() == 0) {
					lbEmail.setText("未绑定");
				}
				
				return false;
			}
		});
	}
	
	private void showMyInfor() {
		AccountService accountService = AccountService.getInstance();
		User me = accountService.me;
		// Does nothing until AccountService has loaded the user; a null intro is shown as empty
		// text.
		if (me != null) {
			ImageLoader.getInstance().displayImage(MediaUtils.logos(me.photo), imgPhoto, ImageLoaderUtils.getUserPhotoCircleBorderOptions());
			lbDesc.setText(me.intro == null ? "" : me.intro);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results skip every branch and the super call.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_TAKE_PHOTO:
				// The camera wrote to takePhotoPath via EXTRA_OUTPUT; if no file is there, no crop
				// is started.
				File photo = new File(takePhotoPath);
				if (photo.exists()) {
					startPhotoZoom(Uri.fromFile(photo));
				} else {
					return;
				}
				break;
			case REQUEST_CODE_CUT_PHOTO:
				// prepareForUpload reads the cropped image from cutPhotoPath, not from the
				// returned intent.
				prepareForUpload(data);
				break;
			case REQUEST_CODE_PICK_PHOTO:
				if (data == null || data.getData() == null) {
					Log.e(TAG, "onActivityResult. 无法获取从相册选取的图片。");
					return;
				}
				// The gallery returns a content URI, which is turned into a file path so the crop
				// intent gets a file URI.
				Uri contentUri = data.getData();
				String filePath = ImagePickerUtils.getFilePathFromUri(this, contentUri);
				startPhotoZoom(Uri.fromFile(new File(filePath)));
				break;
			case REQUEST_UPLOAD_PHOTO:
				
				break;
			case REQUEST_EDIT_DEAC:
				if (data == null) {
					return;
				}
				String strDesc = data.getStringExtra("text");
				// Empty text is ignored. The local intro is updated and redrawn right away,
				// without waiting for the server reply.
				if (!TextUtils.isEmpty(strDesc)) {
					updataMyInfo(null, strDesc);
					AccountService.getInstance().me.intro = strDesc;
					showMyInfor();
				}
				break;
			default:
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	private void updataMyInfo(String url, String desc) {
		// Each caller fills one field and leaves the other null: uploads pass only the photo URL,
		// intro edits only the text.
		ReqPutMe req = new ReqPutMe();
		req.photo = url;
		req.intro = desc;
		
		NetworkManager.startQuery(req, new UiSafeHttpJsonResponseHandler(this) {
			@Override
			public boolean onSuccessJson(JsonElement response) {
				return false;
			}
			
			@Override
			public boolean onFailure(int statusCode, String errorInfo) {
				// The server's error text is shown before the default failure handling runs.
				ToastUtil.showToast(MyInfoActivity.this, errorInfo);
				return super.onFailure(statusCode, errorInfo);
			}
		});
	}
	
	// 裁剪图片
	private void startPhotoZoom(Uri uri) {
		// Crops to a 1:1 square with a 400×400 output. return-data false makes the crop app write
		// to the output file instead of passing a bitmap back in the intent.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// crop true是设置在开启的intent中设置显示的view可以剪裁
		intent.putExtra("crop", "true");
		int aspectX = 1;
		int aspectY = 1;
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", aspectX);
		intent.putExtra("aspectY", aspectY);
		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", true);
		// outputX, outputY 是剪裁图片的宽高
		int outputX = 400;
		int outputY = 400;
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("return-data", false);
		intent.putExtra("noFaceDetection", true);
		
		// A fixed file name, so each crop overwrites the previous one; onDestroy deletes it.
		cutPhotoPath = FileStoreService.getCacheDir() + "/cutphoto";
		intent.putExtra("output", Uri.fromFile(new File(cutPhotoPath)));
		
		startActivityForResult(intent, REQUEST_CODE_CUT_PHOTO);
	}
	
	private static final int REQUEST_CODE_TAKE_PHOTO = 101;
	private static final int REQUEST_CODE_PICK_PHOTO = 102;
	private static final int REQUEST_CODE_CUT_PHOTO = 103;
	
	private String takePhotoPath;
	
	private void takePhoto() {
		// A fixed path in FileStoreService's cache dir; the camera writes the full-size picture
		// here.
		takePhotoPath = FileStoreService.getCacheDir()+"/takephoto";
		Uri mImageUri = Uri.fromFile(new File(takePhotoPath));
		Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
		startActivityForResult(openCameraIntent, REQUEST_CODE_TAKE_PHOTO);
	}
	
	private void pickPhoto() {
		ImagePickerUtils.startPickImage(this, REQUEST_CODE_PICK_PHOTO);
	}
	
	private String cutPhotoPath;
	private String uploadFilePath;
	
	private void prepareForUpload(Intent picdata) {
		// Three checks in order: the crop file exists, it decodes as a bitmap, and re-saving it as
		// JPEG over the same path succeeds. Each failure shows a toast and stops before upload.
		File cutPhoto = new File(cutPhotoPath);
		if (!cutPhoto.exists()) {
			android.util.Log.w("MyInfoActivity", "不能上传头像，裁剪后的头像文件为空");
			ToastUtil.showToast(this, "裁剪文件失败");
			return;
		}
		
		Bitmap photo = BitmapFactory.decodeFile(cutPhotoPath);
		if (photo == null) {
			ToastUtil.showToast(this, "读取头像出错，请重试");
			return;
		}
		
		boolean saveSucceed = ImageUtils.saveBitmap(photo, cutPhotoPath, Bitmap.CompressFormat.JPEG);
		if (saveSucceed) {
			uploadImage(cutPhotoPath);
		} else {
			ToastUtil.showToast(this, "保存头像出错，请重试");
		}
	}
	
	private void uploadImage(final String filePath) {
		// Random name in the activity's own cache dir; each upload overwrites this field, so
		// onDestroy deletes only the latest file.
		uploadFilePath = MyInfoActivity.this.getCacheDir().getAbsolutePath() + "/" + UUID.randomUUID() + ".png";
		ImageUtils.scaleImageToFile(filePath, uploadFilePath, 480, 480);
		
		// The dialog is dismissed on both success and failure; onProgress keeps it updated with
		// bytes sent.
		final DialogWaittingProgress progressView = new DialogWaittingProgress(MyInfoActivity.this, R.style.dialogWaitting);
		progressView.show();
		
		NetworkManager.uploadFile("Photo", null, null, uploadFilePath, new UiSafeHttpJsonResponseHandler(this) {
			@Override
			public boolean onSuccessJson(JsonElement res) {
				progressView.dismiss();
				JsonObject response = res.getAsJsonObject();
				Log.d("//", ">>>>>>>>> image load succeed. filePath:" + filePath);
				// The URL is sent as the new photo and also written into the local user, so the
				// avatar redraws without a reload.
				String fetchUrl = response.get(RESULT_FETCH_URL).getAsString();
				updataMyInfo(fetchUrl, null);
				AccountService.getInstance().me.photo = fetchUrl;
				showMyInfor();
				return false;
			}
			
			@Override
			public boolean onProgress(long current, long total) {
				Log.d("//", ">>>>>>>> uploadFile progress. total:" + total + " current:" + current);
				progressView.updateProgress(current, total);
				return true;
			}
			
			@Override
			public boolean onFailure(int statusCode, String errorInfo) {
				progressView.dismiss();
				return super.onFailure(statusCode, errorInfo);
			}
		});
	}
	
	View.OnClickListener onClickPanelPhoto = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Position 0 is the camera and position 1 is the gallery, matching the order items are
			// added.
			List<DialogList.DialogListItem> items = new ArrayList<DialogList.DialogListItem>();
			items.add(new DialogList.DialogListItem(R.drawable.icon_camara_050124, "拍照"));
			items.add(new DialogList.DialogListItem(R.drawable.icon_pic_050324, "从相册选取"));
			
			DialogList.showDialogList(MyInfoActivity.this, "上传头像", items, new DialogList.ItemOnClickListener() {
				
				@Override
				public boolean onClick(int position, DialogList.DialogListItemView itemView) {
					if (position == 0) {
						// 拍照
						takePhoto();
					} else if (position == 1) {
						// 从相册选取
						pickPhoto();
					}
					return false;
				}
			}, "取消", null, true);
		}
	};

	
	View.OnClickListener onClickPanelDesc = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The current intro is passed in; the edited text comes back under "text" with
			// REQUEST_EDIT_DEAC.
			Intent intent = new Intent(MyInfoActivity.this, TextEditActivity.class);
			intent.putExtra("required", true);
			intent.putExtra("title", "一句话介绍");
			intent.putExtra("text", AccountService.getInstance().me.intro);
			startActivityForResult(intent, REQUEST_EDIT_DEAC);
		}
	};
	
	View.OnClickListener onClickPanelWeChat = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Only acts while WeChat is unbound. The receiver is created and registered once,
			// guarded by ACCOUNT_BROADCAST so only senders holding that permission reach it. The
			// same action string is handed to startWechatLogin.
			if (!AccountService.getInstance().hasBindWx()) {
				if (wxLoginReceiver == null) {
					wxLoginReceiver = new WxLoginReceiver();
					registerReceiver(wxLoginReceiver, new IntentFilter("com.solnovio.ttt.WechatBind"),
							Manifest.permission.ACCOUNT_BROADCAST, null);
				}
				
				AccountService.getInstance().startWechatLogin(MyInfoActivity.this, "com.solnovio.ttt.WechatBind");
				Log.d("//", ">>>>>>>>>>>>>>>>>>>>> wx regist bind receiver:");
			}
		}
	};
	
	/**
	 * Null until the first WeChat tap; onDestroy relies on that.
	 */
	WxLoginReceiver wxLoginReceiver;
	
	/**
	 * A missing errCode defaults to -1, which is not ERR_OK, so the broadcast is ignored; other
	 * non-OK codes are also ignored silently. With OK but no code, a toast asks for a retry.
	 * Otherwise the code is sent to bind the account, and on success the label is set and the
	 * account list reloaded with no handler.
	 */
	public class WxLoginReceiver extends BroadcastReceiver {
		
		private Context mContext = MyInfoActivity.this;
		
		@Override
		public void onReceive(Context context, Intent intent) {
			int errCode = intent.getIntExtra("errCode", -1);
			
			// 0 表示微信授权成功
			if (errCode == BaseResp.ErrCode.ERR_OK) {
				// 用授权码绑定微信账号
				String code = intent.getStringExtra("code");
				
				if (code == null || code.length() == 0) {
					ToastUtil.showToast(context, "未获取到微信授权数据，请重试");
				} else {
					AccountService.getInstance().bindAccountWithWxCode(mContext, code, new ProgressBarResponseHandler(mContext, "绑定微信中...", "绑定成功", null) {
						
						@Override
						public boolean onSuccessJson(JsonElement response) {
							lbWeChat.setText("已绑定");
							AccountService.getInstance().loadMyAccount(this.context, null);
							return false;
						}
						
						@Override
						public boolean onFailure(int statusCode, String errorInfo) {
							return super.onFailure(statusCode, errorInfo);
						}
					});
				}
			}
		}
	}
	
}
