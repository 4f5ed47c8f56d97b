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
 * Coroutine body for a verify-code failure on the email login page; it carries the adapter, layout
 * and message so the UI update can run in its own scope.
 */
@DebugMetadata(c = "com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduEmailLoginPagerAdapter$instantiateItem$contentView$2$onVerifyCode$1$2$1", f = "BelvirixEduEmailLoginPagerAdapter.kt", l = {}, m = "invokeSuspend")
public final class EmailLoginVerifyCodeNotifier extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    public final BelvirixEduEmailLoginPagerAdapter adapter;
    public final BelvirixEduEmailVerifyLayout layout;
    public final String message;

    public EmailLoginVerifyCodeNotifier(BelvirixEduEmailLoginPagerAdapter adapter, BelvirixEduEmailVerifyLayout layout, String message, Continuation<? super EmailLoginVerifyCodeNotifier> continuation) {
        super(2, (Continuation) continuation);
        this.adapter = adapter;
        this.layout = layout;
        this.message = message;
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object obj, @NotNull Continuation<?> continuation) {
        // Each create call builds a fresh instance with the same captured values, so one launch
        // never shares state with another.
        return (Continuation) new EmailLoginVerifyCodeNotifier(adapter, layout, message, (Continuation) continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(CoroutineScope scope, Continuation<? super Unit> continuation) {
        // With no suspension point, invoke runs the whole body at once and returns Unit instead of
        // the suspended marker.
        return ((EmailLoginVerifyCodeNotifier) (Object) create(scope, continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failed result passed in is rethrown here, so the UI steps below run only on a normal
        // start.
        ResultKt.throwOnFailure(obj);
        BelvirixEduEmailLoginPagerAdapter.PageNavigationListener pageNavigationListener = this.adapter.navigationListener;
        // The listener may be unset, and then the progress stays up while the error still shows.
        if (pageNavigationListener != null) {
            pageNavigationListener.dismissProgress();
        }
        // Code -1003 tags this path apart from the -1004 failure notifier, which shares the layout
        // and message.
        this.layout.showErrorCode(-1003, this.message);
        return Unit.INSTANCE;
    }
}
