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
 * Coroutine body for the second failure branch of the email login verify step; it matches the code
 * notifier except for the error code it sends.
 */
@DebugMetadata(c = "com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduEmailLoginPagerAdapter$instantiateItem$contentView$2$onVerifyCode$1$3$1", f = "BelvirixEduEmailLoginPagerAdapter.kt", l = {}, m = "invokeSuspend")
public final class EmailLoginVerifyFailureNotifier extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    public final BelvirixEduEmailLoginPagerAdapter adapter;
    public final BelvirixEduEmailVerifyLayout layout;
    public final String message;

    public EmailLoginVerifyFailureNotifier(BelvirixEduEmailLoginPagerAdapter adapter, BelvirixEduEmailVerifyLayout layout, String message, Continuation<? super EmailLoginVerifyFailureNotifier> continuation) {
        super(2, (Continuation) continuation);
        this.adapter = adapter;
        this.layout = layout;
        this.message = message;
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object obj, @NotNull Continuation<?> continuation) {
        // A new instance per create keeps the captured adapter, layout and message fixed for each
        // launch.
        return (Continuation) new EmailLoginVerifyFailureNotifier(adapter, layout, message, (Continuation) continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(CoroutineScope scope, Continuation<? super Unit> continuation) {
        // No suspension point exists, so invoke finishes the whole body at once and returns Unit.
        return ((EmailLoginVerifyFailureNotifier) (Object) create(scope, continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failure result is rethrown before any UI work.
        ResultKt.throwOnFailure(obj);
        BelvirixEduEmailLoginPagerAdapter.PageNavigationListener pageNavigationListener = this.adapter.navigationListener;
        // Without a navigation listener the progress is not dismissed, but the error is still
        // shown.
        if (pageNavigationListener != null) {
            pageNavigationListener.dismissProgress();
        }
        // Code -1004 sets this branch apart from -1003 in the verify-code notifier; the layout
        // gets both the code and the text.
        this.layout.showErrorCode(-1004, this.message);
        return Unit.INSTANCE;
    }
}
