package com.belvirix.flexcilnote.derivedproduct.education.ui;

import android.widget.Toast;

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
 * Shows a long toast with a second find-password message on the password input page.
 */
@DebugMetadata(c = "com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduPasswordInputPageLayout$onFinishInflate$1$onFindPassword$1$3$1", f = "BelvirixEduPasswordInputPageLayout.kt", l = {}, m = "invokeSuspend")
public final class PasswordFindSecondToastCoroutine extends SuspendLambda implements Function2 {
    public final String message;

    public final BelvirixEduPasswordInputPageLayout layout;

    // Captures the layout for its context and the message to display.
    public PasswordFindSecondToastCoroutine(BelvirixEduPasswordInputPageLayout belvirixEduPasswordInputPageLayout, String str, Continuation<? super PasswordFindSecondToastCoroutine> continuation) {
        super(2, (Continuation) continuation);
        this.layout = belvirixEduPasswordInputPageLayout;
        this.message = str;
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object obj, @NotNull Continuation<?> continuation) {
        // Builds an identical instance bound to the given continuation.
        return (Continuation<Unit>) (Continuation) new PasswordFindSecondToastCoroutine(this.layout, this.message, (Continuation) continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        return ((PasswordFindSecondToastCoroutine) (Object) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failed resume value is rethrown here, so no toast is shown.
        ResultKt.throwOnFailure(obj);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.layout.getContext(), this.message, 1).show();
        return Unit.INSTANCE;
    }
}
