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
 * Passes an error message to the password page action listener.
 */
@DebugMetadata(c = "com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduPasswordInputPageLayout$onNextStepAction$5$1", f = "BelvirixEduPasswordInputPageLayout.kt", l = {}, m = "invokeSuspend")
public final class PasswordNextStepCallbackCoroutine extends SuspendLambda implements Function2 {
    public final String message;

    public final BelvirixEduPasswordInputPageLayout layout;

    // The message is captured at launch. The listener is looked up later, in the body.
    public PasswordNextStepCallbackCoroutine(BelvirixEduPasswordInputPageLayout belvirixEduPasswordInputPageLayout, String str, Continuation<? super PasswordNextStepCallbackCoroutine> continuation) {
        super(2, (Continuation) continuation);
        this.layout = belvirixEduPasswordInputPageLayout;
        this.message = str;
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object obj, @NotNull Continuation<?> continuation) {
        // Builds a new instance with the same layout and message for this continuation.
        return (Continuation<Unit>) (Continuation) new PasswordNextStepCallbackCoroutine(this.layout, this.message, (Continuation) continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        return ((PasswordNextStepCallbackCoroutine) (Object) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failed resume value is rethrown here, so the listener gets no message.
        ResultKt.throwOnFailure(obj);
        BelvirixEduPasswordInputPageLayout.ActionListener actionListener = this.layout.actionListener;
        // With no listener attached, the message is dropped without notice.
        if (actionListener != null) {
            actionListener.onErrorMessage(this.message);
        }
        return Unit.INSTANCE;
    }
}
