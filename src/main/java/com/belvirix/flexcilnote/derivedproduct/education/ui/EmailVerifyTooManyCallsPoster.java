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
 * Coroutine body for a second too-many-calls branch of the resend; it matches
 * EmailVerifyTooManyCallsToast.
 */
@DebugMetadata(c = "com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduEmailVerifyLayout$resendVerifyCode$6", f = "BelvirixEduEmailVerifyLayout.kt", l = {}, m = "invokeSuspend")
public final class EmailVerifyTooManyCallsPoster extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    public final BelvirixEduEmailVerifyLayout layout;

    public EmailVerifyTooManyCallsPoster(BelvirixEduEmailVerifyLayout belvirixEduEmailVerifyLayout, Continuation<? super EmailVerifyTooManyCallsPoster> continuation) {
        super(2, (Continuation) continuation);
        this.layout = belvirixEduEmailVerifyLayout;
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object obj, @NotNull Continuation<?> continuation) {
        // Create builds a fresh instance from the captured layout for each launch.
        return (Continuation) new EmailVerifyTooManyCallsPoster(this.layout, (Continuation) continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(CoroutineScope scope, Continuation<? super Unit> continuation) {
        // The body never suspends, so invoke finishes it at once and returns Unit.
        return ((EmailVerifyTooManyCallsPoster) (Object) create(scope, continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failure result is rethrown before any UI work.
        ResultKt.throwOnFailure(obj);
        BelvirixEduEmailVerifyLayout.EmailVerifyListener emailVerifyListener = this.layout.listener;
        if (emailVerifyListener != null) {
            // The listener is told that the resend started before the notice is queued.
            emailVerifyListener.onResendStart();
        }
        // The notice is posted to the view's queue, so it runs after this body returns.
        this.layout.post(new ViewActionRunnable(R.string.sconnwizard_toomany_call_verifycode_send, 1, this.layout));
        return Unit.INSTANCE;
    }
}
