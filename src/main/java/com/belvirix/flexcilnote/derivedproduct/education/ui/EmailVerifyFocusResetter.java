package com.belvirix.flexcilnote.derivedproduct.education.ui;

import android.view.View;
import android.widget.EditText;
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
 * Coroutine body for a resend of the verify code; it signals the resend start and then puts focus
 * back in the code input.
 */
@DebugMetadata(c = "com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduEmailVerifyLayout$resendVerifyCode$1$1", f = "BelvirixEduEmailVerifyLayout.kt", l = {}, m = "invokeSuspend")
public final class EmailVerifyFocusResetter extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    public final BelvirixEduEmailVerifyLayout layout;

    public EmailVerifyFocusResetter(BelvirixEduEmailVerifyLayout belvirixEduEmailVerifyLayout, Continuation<? super EmailVerifyFocusResetter> continuation) {
        super(2, (Continuation) continuation);
        this.layout = belvirixEduEmailVerifyLayout;
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object obj, @NotNull Continuation<?> continuation) {
        // Create builds a fresh instance from the captured layout for each launch.
        return (Continuation) new EmailVerifyFocusResetter(this.layout, (Continuation) continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(CoroutineScope scope, Continuation<? super Unit> continuation) {
        // The body never suspends, so invoke runs it at once and returns Unit.
        return ((EmailVerifyFocusResetter) (Object) create(scope, continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failure result is rethrown before the listener or input is touched.
        ResultKt.throwOnFailure(obj);
        BelvirixEduEmailVerifyLayout.EmailVerifyListener emailVerifyListener = this.layout.listener;
        if (emailVerifyListener != null) {
            // The listener is told first, before focus moves to the input.
            emailVerifyListener.onResendStart();
        }
        // The input may be null, and then the focus and select steps are skipped.
        View view = this.layout.input;
        if (view != null) {
            view.requestFocus();
        }
        // The field is read again; selectAll lets the next typed code replace the old entry in
        // full.
        EditText editText = this.layout.input;
        if (editText != null) {
            editText.selectAll();
        }
        return Unit.INSTANCE;
    }
}
