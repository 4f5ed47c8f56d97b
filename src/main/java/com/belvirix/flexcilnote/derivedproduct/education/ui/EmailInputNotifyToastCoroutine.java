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
 * Shows a short toast with a notice from the email next-step flow.
 */
@DebugMetadata(c = "com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduEmailInputLayout$onNextStep$1$3$1", f = "BelvirixEduEmailInputLayout.kt", l = {}, m = "invokeSuspend")
public final class EmailInputNotifyToastCoroutine extends SuspendLambda implements Function2 {
    public final String message;

    public final BelvirixEduEmailInputLayout layout;

    // The message is captured at launch time, together with the layout that supplies the context.
    public EmailInputNotifyToastCoroutine(BelvirixEduEmailInputLayout belvirixEduEmailInputLayout, String str, Continuation<? super EmailInputNotifyToastCoroutine> continuation) {
        super(2, (Continuation) continuation);
        this.layout = belvirixEduEmailInputLayout;
        this.message = str;
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object obj, @NotNull Continuation<?> continuation) {
        // Builds a new instance with the same layout and message for this continuation.
        return (Continuation<Unit>) (Continuation) new EmailInputNotifyToastCoroutine(this.layout, this.message, (Continuation) continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        return ((EmailInputNotifyToastCoroutine) (Object) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failed resume value is rethrown here, before the toast.
        ResultKt.throwOnFailure(obj);
        // A duration of 0 is Toast.LENGTH_SHORT.
        Toast.makeText(this.layout.getContext(), this.message, 0).show();
        return Unit.INSTANCE;
    }
}
