/*
 * Collects a connection result and a message per API key and completes a task once no results are
 * pending: with an AvailabilityException holding every result if any one failed, otherwise with
 * the message map.
 */
package client.api;

import java.util.Map;
import java.util.Set;

import androidx.collection.ArrayMap;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.AvailabilityException;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class PendingResultTracker {
    private ArrayMap<ApiKey<?>, ConnectionResult> results;
    private ArrayMap<ApiKey<?>, String> messages;
    private TaskCompletionSource<Map<ApiKey<?>, String>> resultListener;
    private int pendingCount;
    private boolean hasFailure;

    public final void recordResult(ApiKey<?> api_key, ConnectionResult result, String message) {
        results.put(api_key, result);
        messages.put(api_key, message);
        pendingCount--;
        // Sticky: a single failure decides the outcome even if later results succeed.
        if (!result.isSuccess())
            hasFailure = true;
        // Only the call that brings the count to exactly zero completes the task.
        if (pendingCount == 0) {
            if (hasFailure) {
                AvailabilityException exception = new AvailabilityException(results);
                resultListener.setException(exception);
                return;
            }
            resultListener.setResult(messages);
            return;
        }
    }

    public final Set<ApiKey<?>> getPendingKeys() {
        return results.keySet();
    }
}
