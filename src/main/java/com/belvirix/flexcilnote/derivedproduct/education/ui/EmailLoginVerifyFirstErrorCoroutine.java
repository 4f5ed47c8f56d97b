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
 * First error path of email code verification: closes the progress indicator, then shows the error
 * on the verify layout.
 */
@DebugMetadata(c = "com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduEmailLoginPagerAdapter$instantiateItem$contentView$2$onVerifyCode$1$1$2$1", f = "BelvirixEduEmailLoginPagerAdapter.kt", l = {}, m = "invokeSuspend")
public final class EmailLoginVerifyFirstErrorCoroutine extends SuspendLambda implements Function2 {
    public final String errorMessage;
    public final BelvirixEduEmailVerifyLayout verifyLayout;
    public final BelvirixEduEmailLoginPagerAdapter adapter;

    // The verify layout is captured directly, so the error reaches it even without a navigation
    // listener.
    public EmailLoginVerifyFirstErrorCoroutine(BelvirixEduEmailLoginPagerAdapter belvirixEduEmailLoginPagerAdapter, BelvirixEduEmailVerifyLayout belvirixEduEmailVerifyLayout, String str, Continuation<? super EmailLoginVerifyFirstErrorCoroutine> continuation) {
        super(2, (Continuation) continuation);
        this.adapter = belvirixEduEmailLoginPagerAdapter;
        this.verifyLayout = belvirixEduEmailVerifyLayout;
        this.errorMessage = str;
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object obj, @NotNull Continuation<?> continuation) {
        // Carries the adapter, verify layout and message into the new instance.
        return (Continuation<Unit>) (Continuation) new EmailLoginVerifyFirstErrorCoroutine(this.adapter, this.verifyLayout, this.errorMessage, (Continuation) continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        return ((EmailLoginVerifyFirstErrorCoroutine) (Object) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failed resume value is rethrown here, before the progress indicator is closed.
        ResultKt.throwOnFailure(obj);
        BelvirixEduEmailLoginPagerAdapter.PageNavigationListener pageNavigationListener = this.adapter.navigationListener;
        if (pageNavigationListener != null) {
            pageNavigationListener.dismissProgress();
        }
        // Code -1001 is passed as given. The second error path passes -1002 instead.
        this.verifyLayout.showError(-1001, this.errorMessage);
        return Unit.INSTANCE;
    }
}
