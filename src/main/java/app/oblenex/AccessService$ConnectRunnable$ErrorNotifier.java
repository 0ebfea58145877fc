package app.oblenex;

/**
 * Runs on the main handler and reports a connect failure; code -2 is reported as -10.
 */
class ErrorNotifier implements Runnable {
    final ApiException exception;
    final ConnectRunnable connectRunnable;

    @Override
    public void run() {
        int code = exception.getCode();
        if(code == -2) {
            code = -10;
        }

        this.connectRunnable.callback.onConnectFailed(this.connectRunnable.scanResult, code);
    }

    ErrorNotifier(ConnectRunnable connectRunnable, ApiException exception) {
        this.connectRunnable = connectRunnable;
        this.exception = exception;
    }

}
