package app.executors;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.google.android.play.core.appupdate.internal.zzae;
import com.google.android.play.core.appupdate.internal.zzaf;

public final class BackgroundExecutorFactory implements zzaf {
    @Override // Play Core's Provider.get
    public final Object zza() {
        // A single worker thread runs tasks one at a time in submission order. The executor is
        // checked not null before it is returned.
        ExecutorService newSingleThreadExecutor = Executors.newSingleThreadExecutor(BackgroundThreadFactory.FACTORY);
        zzae.zza(newSingleThreadExecutor);
        return newSingleThreadExecutor;
    }
}
