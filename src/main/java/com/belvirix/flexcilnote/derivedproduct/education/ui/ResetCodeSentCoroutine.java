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
 * Runs after a reset code has been sent. It only closes the progress indicator.
 */
@DebugMetadata(c = "com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduResetPasswordAdapter$sendResetVerifyCode$1$1$1", f = "BelvirixEduResetPasswordAdapter.kt", l = {}, m = "invokeSuspend")
public final class ResetCodeSentCoroutine extends SuspendLambda implements Function2 {

    public final BelvirixEduResetPasswordAdapter adapter;

    // Only the adapter is captured. Its callback is read at run time.
    public ResetCodeSentCoroutine(BelvirixEduResetPasswordAdapter belvirixEduResetPasswordAdapter, Continuation<? super ResetCodeSentCoroutine> continuation) {
        super(2, (Continuation) continuation);
        this.adapter = belvirixEduResetPasswordAdapter;
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object obj, @NotNull Continuation<?> continuation) {
        // Builds a new instance over the same adapter for this continuation.
        return (Continuation<Unit>) (Continuation) new ResetCodeSentCoroutine(this.adapter, (Continuation) continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        return ((ResetCodeSentCoroutine) (Object) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failed resume value is rethrown here, so the indicator stays up.
        ResultKt.throwOnFailure(obj);
        BelvirixEduResetPasswordAdapter.Callback2 callback2 = this.adapter.callback;
        // With no callback attached, nothing closes the progress indicator.
        if (callback2 != null) {
            callback2.dismissProgress();
        }
        return Unit.INSTANCE;
    }
}
