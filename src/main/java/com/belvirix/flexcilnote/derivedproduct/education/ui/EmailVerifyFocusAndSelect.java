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
 * Coroutine body for another resend branch; it does the same as EmailVerifyFocusResetter: it
 * signals the start, then focuses and selects the input.
 */
@DebugMetadata(c = "com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduEmailVerifyLayout$resendVerifyCode$4$1", f = "BelvirixEduEmailVerifyLayout.kt", l = {}, m = "invokeSuspend")
public final class EmailVerifyFocusAndSelect extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    public final BelvirixEduEmailVerifyLayout layout;

    public EmailVerifyFocusAndSelect(BelvirixEduEmailVerifyLayout belvirixEduEmailVerifyLayout, Continuation<? super EmailVerifyFocusAndSelect> continuation) {
        super(2, (Continuation) continuation);
        this.layout = belvirixEduEmailVerifyLayout;
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object obj, @NotNull Continuation<?> continuation) {
        // Create builds a fresh instance from the captured layout for each launch.
        return (Continuation) new EmailVerifyFocusAndSelect(this.layout, (Continuation) continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(CoroutineScope scope, Continuation<? super Unit> continuation) {
        // No suspension point exists, so invoke finishes the body at once and returns Unit.
        return ((EmailVerifyFocusAndSelect) (Object) create(scope, continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failure result is rethrown before any UI step.
        ResultKt.throwOnFailure(obj);
        BelvirixEduEmailVerifyLayout.EmailVerifyListener emailVerifyListener = this.layout.listener;
        if (emailVerifyListener != null) {
            // The listener is told before the input gets focus.
            emailVerifyListener.onResendStart();
        }
        // Both input steps are skipped when the field is null.
        View view = this.layout.input;
        if (view != null) {
            view.requestFocus();
        }
        EditText editText = this.layout.input;
        // Selecting all the text lets the next code typed replace the old one.
        if (editText != null) {
            editText.selectAll();
        }
        return Unit.INSTANCE;
    }
}
