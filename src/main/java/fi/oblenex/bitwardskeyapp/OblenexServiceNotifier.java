package fi.oblenex.bitwardskeyapp;

import android.content.Context;

import app.oblenex.OblenexApi;

import app.ble.util.AppUtil;

/**
 * Runs when OblenexApi fires its Notifier hook, and only logs and re-obtains the
 * service through OblenexUtil.
 */
public class OblenexServiceNotifier implements OblenexApi.Notifier {

    @Override
    public void onNotify(Context context, OblenexApi resourceService) {
        AppUtil.logInfo("OblenexServiceStarter", "notify()");
        OblenexUtil.obtainService(context);
    }
}
