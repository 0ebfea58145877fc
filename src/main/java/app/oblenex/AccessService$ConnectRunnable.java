package app.oblenex;

import app.ble.util.AppUtil;

/**
 * Only an ApiException is caught. Its onConnectFailed is posted to the main handler, so the
 * callback never runs on this thread.
 */
class ConnectRunnable implements Runnable {
    final AccessService service;
    final ScanResult2 scanResult;
    final AccessService.BleResourceCallback callback;

    @Override
    public void run() {
        try {
            AccessService.connectWithCallback(service, this.scanResult, this.callback);
        } catch (ApiException error) {
            AppUtil.logError("AcmeService", error.getMessage(), error);
            AccessService.getMainHandler().post(new ErrorNotifier(this, error));
        }
    }

    ConnectRunnable(AccessService service, ScanResult2 scanResult, AccessService.BleResourceCallback callback) {
        this.service = service;
        this.scanResult = scanResult;
        this.callback = callback;
    }
}
