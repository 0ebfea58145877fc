package app.api;

import android.os.Handler;

import app.ble.util.AppUtil;

import java.net.URL;

// Runs a request on the shared AsyncTaskHandler, or on a temporary handler when
// started from that handler's own thread; getResult() blocks until it is done.
public abstract class ApiTask {

    public static final String TAG = "j1";
    private static int threadCounter = 0;


    // run this code on AsyncTaskHandler
    private void runAndNotify(URL[] params)
    {
        result = runInBackground(params);
        onResult(result);
        synchronized(lock) {
            done = true;
            lock.notify();
        }
    }

    private String result = null;
    private Object lock = new Object();
    private boolean done = false;

    abstract String runInBackground(URL... params);

    protected void onResult(String result) {}

    public ApiTask execute2(URL... params) {

        // Reset so a later getResult() waits for this run, not a previous one.
        this.done = false;

        Handler h = AppUtil.getHandler("AsyncTaskHandler");
        // Posting to this handler from its own thread and then blocking in getResult() would
        // deadlock, because the queued run could never start, so a separate handler runs it
        // instead.
        if (h.getLooper().getThread().equals(Thread.currentThread())) {

            // The counter gives each temporary handler a distinct name.
            String newHandlerName = "AsyncTaskHandler#" + (++threadCounter);
            AppUtil.logInfo(TAG, "WARNING: execute(..) called by AsyncTaskHandler, creating new temporary handler: " + newHandlerName);
            h = AppUtil.getOrCreateHandler(newHandlerName, true);
        }

        h.post(() -> this.runAndNotify(params));
        return this;
    }

    public final String getResult() {

        try {
            synchronized (lock) {
                // done is read under the lock so a notify sent before this call is not missed.
                if (!done)
                    lock.wait();
            }
        } catch (InterruptedException e) {
            // NOP
        }

        return result;
    }
}
