package com.belvirix.flexcilnote.derivedproduct.education.ui;

import com.belvirix.flexcilnote.edu.R;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import org.jetbrains.annotations.NotNull;
import app.click.ViewActionRunnable;

/**
 * Coroutine body for a resend refused for too many calls; it posts the refusal notice to the
 * layout.
 */
@DebugMetadata(c = "com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduEmailVerifyLayout$resendVerifyCode$3", f = "BelvirixEduEmailVerifyLayout.kt", l = {}, m = "invokeSuspend")
public final class EmailVerifyTooManyCallsToast extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    public final BelvirixEduEmailVerifyLayout layout;

    public EmailVerifyTooManyCallsToast(BelvirixEduEmailVerifyLayout belvirixEduEmailVerifyLayout, Continuation<? super EmailVerifyTooManyCallsToast> continuation) {
        super(2, (Continuation) continuation);
        this.layout = belvirixEduEmailVerifyLayout;
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object obj, @NotNull Continuation<?> continuation) {
        // Create builds a fresh instance from the captured layout for each launch.
        return (Continuation) new EmailVerifyTooManyCallsToast(this.layout, (Continuation) continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(CoroutineScope scope, Continuation<? super Unit> continuation) {
        // The body never suspends, so invoke runs it at once and returns Unit.
        return ((EmailVerifyTooManyCallsToast) (Object) create(scope, continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failure result is rethrown before the listener is called.
        ResultKt.throwOnFailure(obj);
        BelvirixEduEmailVerifyLayout.EmailVerifyListener emailVerifyListener = this.layout.listener;
        if (emailVerifyListener != null) {
            // The listener gets onResendStart on this branch too, the same as on the other resend
            // outcomes.
            emailVerifyListener.onResendStart();
        }
        // The notice runs through post, so it is queued on the view's message queue and not run
        // inside this body.
        this.layout.post(new ViewActionRunnable(R.string.sconnwizard_toomany_call_verifycode_send, 1, this.layout));
        return Unit.INSTANCE;
    }
}
