package app.executors;

import java.util.concurrent.ThreadFactory;

/**
 * Names the thread of the network executor that NetworkExecutorFactory creates.
 */
final class NetworkThreadFactory implements ThreadFactory {
    static final NetworkThreadFactory FACTORY = new NetworkThreadFactory();

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, "NetworkExecutor");
    }
}
