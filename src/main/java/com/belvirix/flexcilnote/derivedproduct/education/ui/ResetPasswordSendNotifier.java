package com.belvirix.flexcilnote.derivedproduct.education.ui;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import org.jetbrains.annotations.NotNull;

/**
 * Coroutine body that reports a failed reset-password code send through the adapter callback.
 */
@DebugMetadata(c = "com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduResetPasswordAdapter$sendResetVerifyCode$1$2$1", f = "BelvirixEduResetPasswordAdapter.kt", l = {}, m = "invokeSuspend")
public final class ResetPasswordSendNotifier extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    public final BelvirixEduResetPasswordAdapter adapter;
    public final String message;

    public ResetPasswordSendNotifier(BelvirixEduResetPasswordAdapter belvirixEduResetPasswordAdapter, String str, Continuation<? super ResetPasswordSendNotifier> continuation) {
        super(2, (Continuation) continuation);
        this.adapter = belvirixEduResetPasswordAdapter;
        this.message = str;
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object obj, @NotNull Continuation<?> continuation) {
        // Create copies the adapter and message into a new instance, so each launch runs from the
        // same inputs.
        return (Continuation) new ResetPasswordSendNotifier(this.adapter, this.message, (Continuation) continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(CoroutineScope scope, Continuation<? super Unit> continuation) {
        // The body never suspends, so invoke finishes it at once and returns Unit.
        return ((ResetPasswordSendNotifier) (Object) create(scope, continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failure result is rethrown here, before the callback is touched.
        ResultKt.throwOnFailure(obj);
        // The error goes out before the progress is dismissed, and this order is kept.
        BelvirixEduResetPasswordAdapter.Callback2 callback2 = this.adapter.callback;
        if (callback2 != null) {
            callback2.showError(this.message);
        }
        // The callback is read again rather than reused, so a change made during showError is seen
        // here; either null read skips only its own step.
        BelvirixEduResetPasswordAdapter.Callback2 callback22 = this.adapter.callback;
        if (callback22 != null) {
            callback22.dismissProgress();
        }
        return Unit.INSTANCE;
    }
}
