/*
 * Builds the pop-up panel where a user writes a note asking to view a startup's plan, submits it,
 * and records the sent request locally. startPlayApply creates the view and calls setStartup,
 * which fills in the logo and name and restores any cached draft. It then shows the view in a
 * FullScreenPopWindow and, after 500 ms, focuses the note field and opens the keyboard. Tapping
 * send caches the note, posts a ReqPostPlanApply, and on success swaps to the success panel,
 * raises the user's intro count and, if the startup has an operator, stores an outgoing chat
 * message. setStartup must run before send, because the send handler returns early while startup
 * is null.
 */
package com.solnovio.ttt.view.startup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnovio.ttt.SolnoVioApplication;
import com.solnovio.ttt.R;
import com.solnovio.ttt.im.config.IMConfiguration;
import com.solnovio.ttt.im.model.ChatModel;
import com.solnovio.ttt.im.model.message.Message;
import com.solnovio.ttt.im.model.message.msgbody.RequestPlanApplyMsgBody;
import com.solnovio.ttt.im.service.ChatService;
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.model.UserStatistic;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.ProgressBarResponseHandler;
import com.solnovio.ttt.net.request.ReqPostPlanApply;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.service.CacheService;
import com.solnovio.ttt.service.PreferService;
import com.solnovio.ttt.utils.ImageLoaderUtils;
import com.solnovio.ttt.utils.MediaUtils;
import com.solnovio.ttt.utils.ToastUtil;
import com.solnovio.ttt.view.common.FullScreenPopWindow;
import com.google.gson.JsonElement;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.UUID;

public class PlanApplySendView extends FrameLayout {

	/**
	 * The send panel holds the input form and the succeed panel replaces it after a successful
	 * submit; the two are only toggled in the success handler.
	 */
	public ViewGroup panelSend;
	public ViewGroup panelSucceed;
	public View btnClose;

	public ImageView imgPhoto;
	public TextView lbName;

	public EditText txtNote;
	public Button btnSend;

	private Runnable callback;

	/**
	 * Prefix for the draft cache key, so startup id 42 maps to "pa:42"; the send handler writes
	 * this key and setStartup reads it back, which restores the last note the next time the popup
	 * opens.
	 */
	private static final String CACHE_KEY_PRE = "pa:";

	private Startup startup;

	OnClickListener onClickBtnSend = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// A null Editable is treated as an empty string, so the single length check below
			// covers both cases.
			String note = txtNote.getText() == null ? "" : txtNote.getText().toString();
			if (note.length() == 0) {
				ToastUtil.showToast(getContext(), "请输入发送内容");
				return;
			}

			if (startup == null)
				return;

			// The note is cached before the request starts, so the draft is kept even if the
			// request fails.
			CacheService.getInstance().putCache(getContext(), CACHE_KEY_PRE + startup.id, note);

			ReqPostPlanApply req = new ReqPostPlanApply();
			req.startupId = startup.id;
			req.note = note;

			// Final copy of the note so the anonymous handler can use it as the chat message
			// description.
			final String desc = note;
			NetworkManager.startQuery(req, new ProgressBarResponseHandler(getContext(), "提交中...", null, 0L) {

				@Override
				public boolean onSuccessJson(JsonElement inputJsonElem) {
					panelSend.setVisibility(View.GONE);
					panelSucceed.setVisibility(View.VISIBLE);
					// The runnable is posted on this view and runs on the UI thread after 3000 ms;
					// it fires whatever listener is attached to btnClose.
					postDelayed(new Runnable() {

						@Override
						public void run() {
							btnClose.performClick();
						}
					}, 3000L);

					// If the account, its statistic or the id set is null, the exception is
					// printed and the chat-message step below still runs.
					try {
						UserStatistic statistic = AccountService.getInstance().me.statistic;
						statistic.intro = statistic.intro + 1;
						PreferService.getInstance().introsStartupIds.add(startup.id);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Only the first operator id is used; a null or empty list gives 0, and 0
					// means no chat message is stored.
					long opId = startup.operatorIds != null && startup.operatorIds.size() > 0 ? startup.operatorIds.get(0) : 0;
					if (opId != 0) {
						IMConfiguration config = SolnoVioApplication.getIMConfig(getContext());
						RequestPlanApplyMsgBody msgBody = new RequestPlanApplyMsgBody();
						msgBody.title = "(" + startup.name + ")" + "查阅请求";
						msgBody.desc = desc;

						Message msg = new Message();
						msg.setMsgBody(msgBody);
						msg.uuid = UUID.randomUUID().toString();
						msg.creator = config.jid;
						// The recipient here and the conversation jid on the ChatModel are both
						// derived from the same opId.
						msg.to = config.getJabberId(opId);
						msg._notification = "你发起了一个项目查阅请求。";

						ChatModel cm = new ChatModel();
						cm.setMessage(msg);
						cm.direction = ChatModel.Direction.OutGoing;
						cm.deliveryStatus = ChatModel.DeliveryStatus.DSSendOrRead;
						cm.jid = SolnoVioApplication.getIMConfig(getContext()).getJabberId(opId);
						cm.date = System.currentTimeMillis();
						cm.hasRead = true;

						ChatService.getInstance().addChatMessage(getContext(), cm);
					}
					return false;
				}

				@Override
				public boolean onFailure(int errorNo, String strMsg) {
					ToastUtil.showLongToast(getContext(), strMsg);
					// The error text is shown as a long toast before the base handler's failure
					// handling runs.
					return super.onFailure(errorNo, strMsg);
				}
			});
		}
	};

	public static void startPlayApply(final Context ctx, Startup startup, View targetView, Runnable callback) {
		final PlanApplySendView talkSendView= new PlanApplySendView(ctx);
		talkSendView.setStartup(startup);
		talkSendView.setCallback(callback);

		final FullScreenPopWindow popWindow = new FullScreenPopWindow(talkSendView);
		popWindow.show(targetView);

		// The popup is refreshed and the keyboard requested 500 ms after the popup is shown, not
		// right away.
		talkSendView.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				popWindow.update();
				
				talkSendView.txtNote.requestFocus();
				// Places the caret after any restored draft text.
				talkSendView.txtNote.setSelection(talkSendView.txtNote.getText().length());
				
				// A failure to open the keyboard is printed and does not affect the popup.
				try {
					InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(talkSendView.txtNote, 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 500L);
	}

	public PlanApplySendView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PlanApplySendView(Context context, AttributeSet attrs,
		int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public PlanApplySendView(Context context) {
		super(context);
		init();
	}

	/**
	 * Every constructor calls this, so the child views and the send listener are bound whichever
	 * constructor inflates the view.
	 */
	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.plan_apply_send_view, this);
		panelSend = (ViewGroup)findViewById(R.id.panelSend);
		panelSucceed = (ViewGroup)findViewById(R.id.panelSucceed);
		btnClose = findViewById(R.id.btnClose);
		imgPhoto = (ImageView)findViewById(R.id.imgPhoto);
		lbName = (TextView)findViewById(R.id.lbName);

		txtNote = (EditText)findViewById(R.id.txtNote);
		btnSend = (Button)findViewById(R.id.btnSend);

		btnSend.setOnClickListener(onClickBtnSend);
	}

	/**
	 * The startup must not be null; its id is used for the draft cache key and is read later by
	 * the send handler.
	 */
	public void setStartup(Startup startup) {
		this.startup = startup;
		ImageLoader.getInstance().displayImage(MediaUtils.logom(startup.logo), imgPhoto, ImageLoaderUtils.getStartupLogoCircleBorderOptions());
		lbName.setText(startup.name);

		String lastNote = CacheService.getInstance().getCache(getContext(), CACHE_KEY_PRE + startup.id);
		if (lastNote != null) {
			txtNote.setText(lastNote);
			txtNote.setSelection(lastNote.length());
		}
	}

	public void setCallback(Runnable callback) {
		this.callback = callback;
	}

}
