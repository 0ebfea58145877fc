/*
 * Returns the interceptor-wrapped form of a continuation when it is a ContinuationImpl whose
 * intercepted() gives a non-null value, and otherwise returns the continuation unchanged. A null
 * argument fails the not-null check first.
 */
package app.coroutines;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.internal.Intrinsics;

class ContinuationKt {
    public static <T> Continuation<T> intercepted(Continuation<? super T> continuation) {
        Continuation<Object> intercepted;
        Intrinsics.checkNotNullParameter(continuation, "<this>");
        ContinuationImpl continuationImpl = continuation instanceof ContinuationImpl ? (ContinuationImpl) continuation : null;
        return (Continuation<T>) ((continuationImpl == null || (intercepted = continuationImpl.intercepted()) == null) ? continuation : intercepted);
    }
}
