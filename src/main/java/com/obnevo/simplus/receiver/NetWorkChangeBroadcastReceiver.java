package com.obnevo.simplus.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obnevo.simplus.nio.NIOLib;
import com.obnevo.simplus.util.log.LogUtils;

public class NetWorkChangeBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		LogUtils.logWarning("RecvNetwork", "Network change");
		NetworkInfo gprs = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (!gprs.isConnected() && !wifi.isConnected()) {
			return;
		}

		if (gprs.isConnected() || wifi.isConnected()) {
			if (gprs.isConnected()) {
				wifi.isConnected();
			}
			if (NIOLib.get() != null) {
				LogUtils.logWarning("RecvNetwork", "Network change++");
				NIOLib.get().j2nNetworkChange();
			}
			return;
		}
	}
}
