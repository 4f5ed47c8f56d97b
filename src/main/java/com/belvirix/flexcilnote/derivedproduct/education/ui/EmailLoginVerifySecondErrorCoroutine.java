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



/* compiled from: BelvirixEduEmailLoginPagerAdapter.kt */
@DebugMetadata(c = "com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduEmailLoginPagerAdapter$instantiateItem$contentView$2$onVerifyCode$1$1$3$1", f = "BelvirixEduEmailLoginPagerAdapter.kt", l = {}, m = "invokeSuspend")
public final class EmailLoginVerifySecondErrorCoroutine extends SuspendLambda implements Function2 {
    // Kept together with the layout, so the error text goes to the same page that failed.
    public final String errorMessage;
    public final BelvirixEduEmailVerifyLayout verifyLayout;

    public final BelvirixEduEmailLoginPagerAdapter adapter;

    // Second error path of email code verification. It mirrors the first but with a different
    // code.
    public EmailLoginVerifySecondErrorCoroutine(BelvirixEduEmailLoginPagerAdapter belvirixEduEmailLoginPagerAdapter, BelvirixEduEmailVerifyLayout belvirixEduEmailVerifyLayout, String str, Continuation<? super EmailLoginVerifySecondErrorCoroutine> continuation) {
        super(2, (Continuation) continuation);
        this.adapter = belvirixEduEmailLoginPagerAdapter;
        this.verifyLayout = belvirixEduEmailVerifyLayout;
        this.errorMessage = str;
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object obj, @NotNull Continuation<?> continuation) {
        // Carries the adapter, verify layout and message into the new instance.
        return (Continuation<Unit>) (Continuation) new EmailLoginVerifySecondErrorCoroutine(this.adapter, this.verifyLayout, this.errorMessage, (Continuation) continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        return ((EmailLoginVerifySecondErrorCoroutine) (Object) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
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
        // Code -1002 separates this path from the -1001 one.
        this.verifyLayout.showError(-1002, this.errorMessage);
        return Unit.INSTANCE;
    }
}
