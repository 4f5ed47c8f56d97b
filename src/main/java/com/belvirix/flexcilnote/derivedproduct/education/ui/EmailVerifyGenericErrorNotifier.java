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
 * Coroutine body for a resend failure with no server code; the layout gets the message with the
 * fixed code -1.
 */
@DebugMetadata(c = "com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduEmailVerifyLayout$resendVerifyCode$5$1", f = "BelvirixEduEmailVerifyLayout.kt", l = {}, m = "invokeSuspend")
public final class EmailVerifyGenericErrorNotifier extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    public final String $message;
    public final BelvirixEduEmailVerifyLayout layout;

    public EmailVerifyGenericErrorNotifier(BelvirixEduEmailVerifyLayout belvirixEduEmailVerifyLayout, String str, Continuation<? super EmailVerifyGenericErrorNotifier> continuation) {
        super(2, (Continuation) continuation);
        this.layout = belvirixEduEmailVerifyLayout;
        this.$message = str;
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object obj, @NotNull Continuation<?> continuation) {
        // Create passes the layout and message into a new instance for each launch.
        return (Continuation) new EmailVerifyGenericErrorNotifier(this.layout, this.$message, (Continuation) continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(CoroutineScope scope, Continuation<? super Unit> continuation) {
        // The body never suspends, so invoke runs it at once and returns Unit.
        return ((EmailVerifyGenericErrorNotifier) (Object) create(scope, continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failure result is rethrown before the listener is called.
        ResultKt.throwOnFailure(obj);
        BelvirixEduEmailVerifyLayout.EmailVerifyListener emailVerifyListener = this.layout.listener;
        if (emailVerifyListener != null) {
            // onResendStart is called even on this failure path, the same as on the other resend
            // outcomes.
            emailVerifyListener.onResendStart();
        }
        // -1 marks a message with no specific code, while EmailVerifyResendErrorNotifier passes
        // the caller's code through.
        this.layout.showMessage(-1, this.$message);
        return Unit.INSTANCE;
    }
}
