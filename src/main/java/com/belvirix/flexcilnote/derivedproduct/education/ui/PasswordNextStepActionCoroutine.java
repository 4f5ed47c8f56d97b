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
 * Tells the password page listener that verification is needed.
 */
@DebugMetadata(c = "com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduPasswordInputPageLayout$onNextStepAction$1$1", f = "BelvirixEduPasswordInputPageLayout.kt", l = {}, m = "invokeSuspend")
public final class PasswordNextStepActionCoroutine extends SuspendLambda implements Function2 {

    public final BelvirixEduPasswordInputPageLayout layout;

    // Only the layout is captured. The listener is read when the body runs, not when the coroutine
    // is built.
    public PasswordNextStepActionCoroutine(BelvirixEduPasswordInputPageLayout belvirixEduPasswordInputPageLayout, Continuation<? super PasswordNextStepActionCoroutine> continuation) {
        super(2, (Continuation) continuation);
        this.layout = belvirixEduPasswordInputPageLayout;
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object obj, @NotNull Continuation<?> continuation) {
        // Builds a new instance over the same layout for this continuation.
        return (Continuation<Unit>) (Continuation) new PasswordNextStepActionCoroutine(this.layout, (Continuation) continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        return ((PasswordNextStepActionCoroutine) (Object) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failed resume value is rethrown here, before the listener is called.
        ResultKt.throwOnFailure(obj);
        // The listener is read at run time, so a listener detached in the meantime is skipped.
        BelvirixEduPasswordInputPageLayout.ActionListener actionListener = this.layout.actionListener;
        if (actionListener != null) {
            actionListener.onVerificationRequired();
        }
        return Unit.INSTANCE;
    }
}
