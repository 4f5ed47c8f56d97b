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
 * Coroutine body for a resend that failed with a server code; both the code and the message go to
 * the layout.
 */
@DebugMetadata(c = "com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduEmailVerifyLayout$resendVerifyCode$2$1", f = "BelvirixEduEmailVerifyLayout.kt", l = {}, m = "invokeSuspend")
public final class EmailVerifyResendErrorNotifier extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    public final int $code;
    public final String $message;
    public final BelvirixEduEmailVerifyLayout layout;

    public EmailVerifyResendErrorNotifier(int code, BelvirixEduEmailVerifyLayout belvirixEduEmailVerifyLayout, String str, Continuation continuation) {
        super(2, continuation);
        this.layout = belvirixEduEmailVerifyLayout;
        this.$message = str;
        this.$code = code;
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object obj, @NotNull Continuation<?> continuation) {
        // Create passes code, layout and message into a new instance, in the constructor's order.
        return (Continuation) new EmailVerifyResendErrorNotifier(this.$code, this.layout, this.$message, continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(CoroutineScope scope, Continuation<? super Unit> continuation) {
        // The body never suspends, so invoke finishes it at once and returns Unit.
        return ((EmailVerifyResendErrorNotifier) (Object) create(scope, continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failure result is rethrown before any UI work.
        ResultKt.throwOnFailure(obj);
        BelvirixEduEmailVerifyLayout.EmailVerifyListener emailVerifyListener = this.layout.listener;
        if (emailVerifyListener != null) {
            // onResendStart is called even on failure, so the listener sees a start on every
            // resend outcome.
            emailVerifyListener.onResendStart();
        }
        // The code comes from the caller, unlike the generic notifier, which always sends -1.
        this.layout.showMessage(this.$code, this.$message);
        return Unit.INSTANCE;
    }
}
