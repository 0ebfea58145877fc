/*
 * Runs on the main handler to pass a connect task's CodedException code to the callback's
 * onAccessError with its scan result, turning code -2 into -10.
 */
package app.oblenex;

class ErrorNotifier implements Runnable {
    final CodedException exception;
    final ConnectResourceTask connectRunnable;

    @Override
    public void run() {
        int code = exception.getCode();
        if(code == -2) {
            code = -10;
        }

        this.connectRunnable.callback.onAccessError(this.connectRunnable.scanResult, code);
    }

    ErrorNotifier(ConnectResourceTask connectRunnable, CodedException exception) {
        this.connectRunnable = connectRunnable;
        this.exception = exception;
    }

}
