package com.belvirix.flexcilnote.derivedproduct.education.ui.activities;

import android.widget.Toast;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;

@DebugMetadata(c = "com.belvirix.flexcilnote.derivedproduct.education.ui.activities.BelvirixEduResetPasswordActivity$onCreate$2$onCauseError$1", f = "BelvirixEduResetPasswordActivity.kt", l = {}, m = "invokeSuspend")
public final class ShowCauseErrorToast extends SuspendLambda implements Function2 {
    public final BelvirixEduResetPasswordActivity activity;

    public final String message;

    public ShowCauseErrorToast(BelvirixEduResetPasswordActivity activity, String message, Continuation<? super ShowCauseErrorToast> continuation) {
        super(2, (Continuation) continuation);
        this.activity = activity;
        this.message = message;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object scope, Object continuation) {
        return ((ShowCauseErrorToast) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    @NotNull
    public final Continuation<Unit> create(Object obj, @NotNull Continuation<?> continuation) {
        // Builds a fresh instance for each start, so every run carries its own activity and
        // message.
        return (Continuation<Unit>) (Continuation) new ShowCauseErrorToast(this.activity, this.message, (Continuation) continuation);
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(@NotNull Object obj) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        // If the coroutine was resumed with a failure, this rethrows it and no toast is shown.
        ResultKt.throwOnFailure(obj);
        // 0 is Toast.LENGTH_SHORT. Toast.makeText needs a thread with a Looper.
        Toast.makeText(this.activity, this.message, 0).show();
        return Unit.INSTANCE;
    }
}
