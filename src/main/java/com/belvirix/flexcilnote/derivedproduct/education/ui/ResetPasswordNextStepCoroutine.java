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
 * Reset-password success step: closes the progress indicator, then moves to the next page.
 */
@DebugMetadata(c = "com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduResetPasswordAdapter$instantiateItem$contentView$2$onNeedNextStep$1$1$1", f = "BelvirixEduResetPasswordAdapter.kt", l = {}, m = "invokeSuspend")
public final class ResetPasswordNextStepCoroutine extends SuspendLambda implements Function2 {
    public final BelvirixEduResetPasswordAdapter adapter;

    // Only the adapter is captured. Its callback is read at run time.
    public ResetPasswordNextStepCoroutine(BelvirixEduResetPasswordAdapter belvirixEduResetPasswordAdapter, Continuation<? super ResetPasswordNextStepCoroutine> continuation) {
        super(2, (Continuation) continuation);
        this.adapter = belvirixEduResetPasswordAdapter;
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object obj, @NotNull Continuation<?> continuation) {
        // Builds a new instance over the same adapter for this continuation.
        return (Continuation<Unit>) (Continuation) new ResetPasswordNextStepCoroutine(this.adapter, (Continuation) continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        return ((ResetPasswordNextStepCoroutine) (Object) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failed resume value is rethrown here, so the page does not advance.
        ResultKt.throwOnFailure(obj);
        BelvirixEduResetPasswordAdapter.Callback2 callback2 = this.adapter.callback;
        if (callback2 != null) {
            callback2.dismissProgress();
        }
        // The callback is read again after dismissProgress(), so a callback changed in between is
        // the one that advances.
        BelvirixEduResetPasswordAdapter.Callback2 currentCallback = this.adapter.callback;
        if (currentCallback != null) {
            currentCallback.onNextStep();
        }
        return Unit.INSTANCE;
    }
}
