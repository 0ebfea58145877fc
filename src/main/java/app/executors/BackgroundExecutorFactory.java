package app.executors;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import provider.ExecutorRegistry;
import provider.Factory;

public final class BackgroundExecutorFactory implements Factory {
    @Override // provider.Factory
    public final Object create() {
        // A single worker thread runs tasks one at a time in submission order. The executor is
        // registered before it is returned.
        ExecutorService newSingleThreadExecutor = Executors.newSingleThreadExecutor(BackgroundThreadFactory.FACTORY);
        ExecutorRegistry.register(newSingleThreadExecutor);
        return newSingleThreadExecutor;
    }
}
