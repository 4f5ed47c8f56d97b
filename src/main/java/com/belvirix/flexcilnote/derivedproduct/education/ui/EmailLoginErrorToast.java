/*
 * Shows a long toast with the given message in the adapter's context, then asks the adapter's
 * navigation listener, when one is set, to dismiss its progress indicator. As a Kotlin suspend
 * lambda, each launch calls create or invoke to get a fresh instance tied to its continuation, and
 * invokeSuspend then runs the body once.
 */
package com.belvirix.flexcilnote.derivedproduct.education.ui;

import android.widget.Toast;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import org.jetbrains.annotations.NotNull;

@DebugMetadata(c = "com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduEmailLoginPagerAdapter$showPasswordInputLayoutStep$1$3$1", f = "BelvirixEduEmailLoginPagerAdapter.kt", l = {}, m = "invokeSuspend")
public final class EmailLoginErrorToast extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    public final BelvirixEduEmailLoginPagerAdapter adapter;
    public final String message;

    public EmailLoginErrorToast(BelvirixEduEmailLoginPagerAdapter belvirixEduEmailLoginPagerAdapter, String message, Continuation<? super EmailLoginErrorToast> continuation) {
        // Arity 2 matches the two Function2 parameters, scope and continuation.
        super(2, (Continuation) continuation);
        this.adapter = belvirixEduEmailLoginPagerAdapter;
        this.message = message;
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object obj, @NotNull Continuation<?> continuation) {
        // The scope argument is ignored because the body never uses it; only the adapter and
        // message references carry over to the new instance.
        return (Continuation) new EmailLoginErrorToast(this.adapter, this.message, (Continuation) continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(CoroutineScope scope, Continuation<? super Unit> continuation) {
        // The body has no suspension point, so this call finishes at once and returns Unit.
        return ((EmailLoginErrorToast) (Object) create(scope, continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object obj) {
        // A failed resume result is rethrown here, so no toast appears in that case.
        ResultKt.throwOnFailure(obj);
        // The adapter context is used as the toast context.
        Toast.makeText(this.adapter.context, this.message, Toast.LENGTH_LONG).show();
        BelvirixEduEmailLoginPagerAdapter.PageNavigationListener pageNavigationListener = this.adapter.navigationListener;
        // With no listener set, the toast still shows but any progress indicator is left as it is.
        if (pageNavigationListener != null) {
            pageNavigationListener.dismissProgress();
        }
        return Unit.INSTANCE;
    }
}
