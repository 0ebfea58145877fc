package app.oblenex;

import app.ble.util.AppUtil;

/**
 * Only a CodedException is caught. Its onAccessError is posted to the main handler, so the
 * callback never runs on this thread.
 */
class ConnectResourceTask implements Runnable {
    final OblenexApi service;
    final ScanResult2 scanResult;
    final OblenexApi.BleResourceCallback callback;

    @Override
    public void run() {
        try {
            OblenexApi.connectToResourceInternal(service, this.scanResult, this.callback);
        } catch (CodedException error) {
            AppUtil.logError("AcmeService", error.getMessage(), error);
            OblenexApi.getMainLooperHandlerForward().post(new ErrorNotifier(this, error));
        }
    }

    ConnectResourceTask(OblenexApi service, ScanResult2 scanResult, OblenexApi.BleResourceCallback callback) {
        this.service = service;
        this.scanResult = scanResult;
        this.callback = callback;
    }
}
