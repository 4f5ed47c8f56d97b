/*
 * Displays a long toast carrying a message through the adapter's context and then lets the
 * adapter's navigation listener, if present, dismiss its progress display. The type is a Kotlin
 * suspend lambda, so create or invoke yields a new instance bound to a continuation before
 * invokeSuspend executes the body a single time.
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

@DebugMetadata(c = "com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduEmailLoginPagerAdapter$showPasswordInputLayoutStep$1$2$1", f = "BelvirixEduEmailLoginPagerAdapter.kt", l = {}, m = "invokeSuspend")
public final class EmailLoginToastNotifier extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    public final BelvirixEduEmailLoginPagerAdapter adapter;
    public final String message;

    public EmailLoginToastNotifier(BelvirixEduEmailLoginPagerAdapter belvirixEduEmailLoginPagerAdapter, String message, Continuation<? super EmailLoginToastNotifier> continuation) {
        // The value 2 is the lambda's arity, one slot each for the scope and the continuation.
        super(2, (Continuation) continuation);
        this.adapter = belvirixEduEmailLoginPagerAdapter;
        this.message = message;
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object obj, @NotNull Continuation<?> continuation) {
        // The scope argument is dropped because the body never reads it; each copy shares the same
        // adapter and message.
        return (Continuation) new EmailLoginToastNotifier(this.adapter, this.message, (Continuation) continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(CoroutineScope scope, Continuation<? super Unit> continuation) {
        // The body never suspends, so invoke completes immediately and returns Unit.
        return ((EmailLoginToastNotifier) (Object) create(scope, continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object obj) {
        // If the resume value is a failure, it is thrown here before any toast is shown.
        ResultKt.throwOnFailure(obj);
        // The adapter context must still be valid when this runs.
        Toast.makeText(this.adapter.context, this.message, Toast.LENGTH_LONG).show();
        BelvirixEduEmailLoginPagerAdapter.PageNavigationListener pageNavigationListener = this.adapter.navigationListener;
        // When the listener is null, only the toast is shown.
        if (pageNavigationListener != null) {
            pageNavigationListener.dismissProgress();
        }
        return Unit.INSTANCE;
    }
}
