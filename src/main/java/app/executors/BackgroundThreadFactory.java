package app.executors;

import java.util.concurrent.ThreadFactory;

/**
 * Names the thread of the background executor that BackgroundExecutorFactory creates.
 */
final class BackgroundThreadFactory implements ThreadFactory {
    static final BackgroundThreadFactory FACTORY = new BackgroundThreadFactory();

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, "BackgroundExecutor");
    }
}
