package app.crash.report;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.acra.ACRA;
import org.acra.interaction.ReportInteraction;

import org.acra.config.CoreConfiguration;

public class ReportInteractionRunner {
    private final Context context;
    private final CoreConfiguration config;
    private final List<ReportInteraction> interactions;

    /**
     * Creates a new {@link ReportInteractionRunner}
     *
     * @param context The context passed to each {@link ReportInteraction}
     * @param config  The config from which to load the {@link ReportInteraction}s
     */
    public ReportInteractionRunner(Context context, CoreConfiguration config) {
        this.context = context;
        this.config = config;
        // Interactions are loaded once here; later config changes do not affect this runner.
        this.interactions = config.pluginLoader().loadEnabled(config, ReportInteraction.class);
    }

    private Boolean runInteraction(ReportInteraction reportInteraction,
                                   File reportAsFile) {
        if (ACRA.DEV_LOGGING)
            ACRA.log.d(ACRA.LOG_TAG, "Calling ReportInteraction of class " + reportInteraction.getClass().getName());
        return reportInteraction.performInteraction(context, config, reportAsFile);
    }

    /**
     * Run the {@link ReportInteraction}s.
     *
     * @param reportAsFile the report on the filesystem
     * @return a boolean representing whether all {@link ReportInteraction}s wish to complete
     */
    public boolean runAllInteractions(File reportAsFile) {
        boolean allComplete = true;

        final ExecutorService executorService = Executors.newCachedThreadPool();
        final List<Future<Boolean>> futures = new ArrayList<>();

        for (final ReportInteraction reportInteraction : interactions) {
            // Every interaction is submitted before any result is awaited, so they run
            // concurrently.
            futures.add(executorService.submit(() -> runInteraction(reportInteraction, reportAsFile)));
        }

        // Futures are awaited in submission order. An interrupt is ignored and the wait retried
        // until the future is done.
        for (final Future<Boolean> future : futures) {
            do {
                try {
                    // Results are AND-ed: one false makes the whole run false. With no
                    // interactions the result is true.
                    allComplete &= future.get();
                } catch (InterruptedException ignored) {
                } catch (ExecutionException e) {
                    // An interaction that throws stops the wait on its future, and its result is
                    // not counted, so it cannot turn the result false.
                    break;
                }
            } while (!future.isDone());
        }

        return allComplete;
    }

    /**
     * @return Whether there is at least one {@link ReportInteraction} to call.
     */
    public boolean hasInteractions() {
        return interactions.size() > 0;
    }
}
