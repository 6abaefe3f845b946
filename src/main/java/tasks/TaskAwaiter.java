/*
 * Suspends a Kotlin coroutine until a Play services Task finishes, then hands back its result. A
 * task that is already complete is answered at once, with its result or by throwing its exception
 * or a CancellationException. Otherwise a cancellable continuation is built, and a completion
 * listener resumes it with the result, the failure or a cancellation, while the call returns
 * COROUTINE_SUSPENDED. Any throwable from these steps is rethrown unchanged through sneakyThrow.
 */
package tasks;

import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.CancellationException;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.DebugProbesKt;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.CancellableContinuation;
import kotlinx.coroutines.CancellableContinuationImpl;

public abstract class TaskAwaiter {
    /**
     * Passes no cancellation source, so cancelling the coroutine does not cancel the task.
     */
    public static final <T> Object await(Task<T> task, Continuation<? super T> completion) {
        return awaitWithCancel(task, null, completion);
    }

    private static <T> Object awaitWithCancel(Task<T> task, final CancellationTokenSource cancellationSource, Continuation<? super T> completion) {
        try {
            // Fast path: no continuation or listener is created for a finished task.
            if (task.isComplete()) {
                Exception e = task.getException();
                if (e != null) {
                    // A task with both an exception and the canceled flag reports the exception,
                    // since the exception is checked first.
                    throw e;
                } else if (task.isCanceled()) {
                    throw new CancellationException("Task " + task + " was cancelled normally.");
                } else {
                    return task.getResult();
                }
            }
            CancellableContinuationImpl cancellable = new CancellableContinuationImpl(IntrinsicsKt.intercepted(completion), 1);
            final CancellableContinuation continuation = cancellable;
            cancellable.initCancellability();
            // The listener checks in the same order as the fast path: exception first, then
            // cancellation, then the plain result value.
            task.addOnCompleteListener(TaskAwaiterExecutors.DIRECT, new OnCompleteListener<T>() {
                @Override
                public final void onComplete(Task<T> completed) {
                    Exception exception = completed.getException();
                    if (exception == null) {
                        if (completed.isCanceled()) {
                            continuation.cancel(null);
                        } else {
                            continuation.resumeWith(completed.getResult());
                        }
                    } else {
                        continuation.resumeWith(ResultKt.createFailure(exception));
                    }
                }
            });
            if (cancellationSource != null) {
                // Cancelling the coroutine cancels the source, tying the task's cancellation to
                // the coroutine's.
                cancellable.invokeOnCancellation(new Function1<Throwable, Unit>() {
                    @Override
                    public Unit invoke(Throwable cause) {
                        cancellationSource.cancel();
                        return Unit.INSTANCE;
                    }
                });
            }
            // Holds the value directly if the listener has already resumed; otherwise it is
            // COROUTINE_SUSPENDED, which is reported to the debug probes and returned so the
            // caller suspends.
            Object result = cancellable.getResult();
            if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                DebugProbesKt.probeCoroutineSuspended(completion);
            }
            return result;
        } catch (Throwable thrown) {
            // Lets checked exceptions, such as the task's own, leave unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable unchanged without declaring checked exceptions.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
