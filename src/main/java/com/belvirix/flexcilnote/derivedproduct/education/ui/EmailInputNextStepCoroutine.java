package com.belvirix.flexcilnote.derivedproduct.education.ui;

import android.widget.Toast;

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



/**
 * Final UI step after the email is checked. It either warns about an unsupported domain or passes
 * the email to the listener, never both.
 */
@DebugMetadata(c = "com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduEmailInputLayout$onNextStep$1$1$1", f = "BelvirixEduEmailInputLayout.kt", l = {}, m = "invokeSuspend")
public final class EmailInputNextStepCoroutine extends SuspendLambda implements Function2 {
    public final String email;

    public final boolean unsupportedDomain;

    public final BelvirixEduEmailInputLayout layout;

    // The domain check result is computed before this coroutine is built. The body only branches
    // on it.
    public EmailInputNextStepCoroutine(boolean unsupportedDomain, BelvirixEduEmailInputLayout belvirixEduEmailInputLayout, String str, Continuation<? super EmailInputNextStepCoroutine> continuation) {
        super(2, (Continuation) continuation);
        this.unsupportedDomain = unsupportedDomain;
        this.layout = belvirixEduEmailInputLayout;
        this.email = str;
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object obj, @NotNull Continuation<?> continuation) {
        // Copies all three captured values into the new instance, so a rerun sees the same email
        // and flag.
        return (Continuation<Unit>) (Continuation) new EmailInputNextStepCoroutine(this.unsupportedDomain, this.layout, this.email, (Continuation) continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        return ((EmailInputNextStepCoroutine) (Object) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failed resume value is rethrown here, before any toast or listener call.
        ResultKt.throwOnFailure(obj);
        // When the flag is true, the listener is not called and the flow does not advance.
        if (this.unsupportedDomain) {
            // A duration of 1 is Toast.LENGTH_LONG.
            Toast.makeText(this.layout.getContext(), R.string.edu_err_unsupported_email_domain, 1).show();
        } else {
            BelvirixEduEmailInputLayout.Listener listener = this.layout.listener;
            // With no listener attached, a supported email is silently dropped.
            if (listener != null) {
                listener.onNextStep(this.email);
            }
        }
        return Unit.INSTANCE;
    }
}
