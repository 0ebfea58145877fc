package fi.oblenex.bitwardskeyapp;

import android.content.Context;

import app.oblenex.ResourceService;

import app.ble.util.AppUtil;

/**
 * Runs when ResourceService fires its ServiceNotifier hook, and only logs and re-obtains the
 * service through OblenexUtil.
 */
public class OblenexServiceNotifier implements ResourceService.ServiceNotifier {

    @Override
    public void onNotify(Context context, ResourceService resourceService) {
        AppUtil.logInfo("OblenexServiceStarter", "notify()");
        OblenexUtil.obtainService(context);
    }
}
