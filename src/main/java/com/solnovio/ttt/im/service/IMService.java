/*
 * Gives one-off access to the XMPPService roster interface: connectServiceAndRun binds the
 * service, runs a callback with the interface, then unbinds. insureOnline uses it, after checking
 * that an account is logged in, to call connect when the reported state is not ONLINE, and
 * disconnect uses it to call disconnect.
 */
package com.solnovio.ttt.im.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.solnovio.ttt.im.aservice.IXMPPRosterService;
import com.solnovio.ttt.im.aservice.XMPPService;
import com.solnovio.ttt.im.provider.ConnectionState;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.utils.Log;

public class IMService {
	/**
	 * Set only while a bind callback runs and cleared right after it, so a later call binds again.
	 */
	private IXMPPRosterService ixmppRosterService;
	private static IMService instance;

	public static IMService getInstance() {
		if (instance == null) {
			instance = new IMService();
		}
		return instance;
	}

	public void insureOnline(final Context context) {
		if (!AccountService.getInstance().isAuthed()) {
			Log.w("IMService", "no user login, ignore set im status as online");
			return;
		}

		connectServiceAndRun(context, new IConnectedRun() {

			@Override
			public void onConnect(Context ctx, IXMPPRosterService xmppRosterService) {
				tryToReConnectIfOffLine();
			}
		});

	}

	/**
	 * Reads the field rather than a parameter, which works because it runs from onConnect while
	 * the field is still set. The state int is used as an index into ConnectionState.values(), so
	 * the service must report a valid ordinal.
	 */
	private void tryToReConnectIfOffLine() {
		if (null != ixmppRosterService) {
			try {
				int connectState = ixmppRosterService.getConnectionState();
				ConnectionState cState = ConnectionState.values()[connectState];
				android.util.Log.w("IMService", "im is offline, try to reconnect");
				if (cState != ConnectionState.ONLINE) {
					ixmppRosterService.connect();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public void disconnect(final Context ctx) {
		connectServiceAndRun(ctx, new IConnectedRun() {

			@Override
			public void onConnect(Context ctx, IXMPPRosterService xmppRosterService) {
				try {
					xmppRosterService.disconnect();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void connectServiceAndRun(final Context ctx, final IConnectedRun connectedDo) {
		// The field is non-null only between its assignment and reset in onServiceConnected, so
		// the usual path is to bind.
		if (null != ixmppRosterService) {
			connectedDo.onConnect(ctx, ixmppRosterService);
		} else {
			final Context appContext = ctx.getApplicationContext();
			Intent intent = new Intent(appContext, XMPPService.class);
			intent.setAction("com.solnovio.ttt.im.aservice.XMPPService");
			appContext.bindService(intent, new ServiceConnection() {

				@Override
				public void onServiceDisconnected(ComponentName component) {
				}

				@Override
				public void onServiceConnected(ComponentName component, IBinder binder) {
					IMService.this.ixmppRosterService = IXMPPRosterService.Stub.asInterface(binder);
					connectedDo.onConnect(ctx, ixmppRosterService);
					// one-shot binding: release the service after running
					appContext.unbindService(this);
					// Cleared after unbinding so later calls do not reuse a released binder.
					ixmppRosterService = null;
				}
			}, Context.BIND_AUTO_CREATE);
		}
	}

	public interface IConnectedRun {
		void onConnect(Context ctx, IXMPPRosterService xmppRosterService);
	}

}
