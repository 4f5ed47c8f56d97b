/*
 * Frame for RetryMiddleware's suspend tryAttempt. It keeps the middleware, an attempt, an attempt
 * count and one saved value across pauses, and invokeSuspend re-enters the static tryAttempt with
 * this frame, then adapts what comes back.
 */
package retry;

import attempts.RetryAttempt;

import kotlin.Result;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

import org.jetbrains.annotations.NotNull;

@DebugMetadata(c = "aws.smithy.kotlin.runtime.http.middleware.RetryMiddleware", f = "RetryMiddleware.kt", l = {78, 86}, m = "tryAttempt-BWLJW6A")
public final class RetryTryAttemptContinuation extends ContinuationImpl {

    public RetryMiddleware middleware;

    public Object savedValue;

    public RetryAttempt attempt;

    public int attemptCount;

    public Object result;

    public int label;

    public final RetryMiddleware<Object, Object> owner;

    public RetryTryAttemptContinuation(RetryMiddleware<Object, Object> owner, Continuation<? super RetryTryAttemptContinuation> continuation) {
        super((Continuation) continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(@NotNull Object it) {
        this.result = it;
        // The sign bit marks a resumed call so the suspend function reuses this frame.
        this.label |= Integer.MIN_VALUE;
        Object attemptResult = RetryMiddleware.tryAttempt(this.owner, null, null, 0, this);
        // The suspended marker passes through as is so the caller still sees a pause; any other
        // value is boxed in kotlin.Result, the type this resume path hands back.
        return attemptResult == CoroutineSingletons.COROUTINE_SUSPENDED ? attemptResult : new Result(attemptResult);
    }
}
