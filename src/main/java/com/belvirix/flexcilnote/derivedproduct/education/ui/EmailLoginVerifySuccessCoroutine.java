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

import brivotec.StudyMonitoringManager;



/**
 * Success path of email code verification: closes the progress indicator, records the account
 * change, then leaves the flow.
 */
@DebugMetadata(c = "com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduEmailLoginPagerAdapter$instantiateItem$contentView$2$onVerifyCode$1$1$1$1", f = "BelvirixEduEmailLoginPagerAdapter.kt", l = {}, m = "invokeSuspend")
public final class EmailLoginVerifySuccessCoroutine extends SuspendLambda implements Function2 {
    public final BelvirixEduEmailLoginPagerAdapter adapter;

    // Only the adapter is captured. Its account and listener are read when the body runs.
    public EmailLoginVerifySuccessCoroutine(BelvirixEduEmailLoginPagerAdapter belvirixEduEmailLoginPagerAdapter, Continuation<? super EmailLoginVerifySuccessCoroutine> continuation) {
        super(2, (Continuation) continuation);
        this.adapter = belvirixEduEmailLoginPagerAdapter;
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object obj, @NotNull Continuation<?> continuation) {
        // Builds a new instance over the same adapter for this continuation.
        return (Continuation<Unit>) (Continuation) new EmailLoginVerifySuccessCoroutine(this.adapter, (Continuation) continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        return ((EmailLoginVerifySuccessCoroutine) (Object) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failed resume value is rethrown here, so none of the success steps run.
        ResultKt.throwOnFailure(obj);
        BelvirixEduEmailLoginPagerAdapter.PageNavigationListener pageNavigationListener = this.adapter.navigationListener;
        if (pageNavigationListener != null) {
            pageNavigationListener.dismissProgress();
        }
        // The account change is recorded even when no navigation listener is attached.
        StudyMonitoringManager.INSTANCE.onAccountChanged(this.adapter.account);
        // The listener is read again rather than reused, so a listener changed by the account step
        // is picked up.
        BelvirixEduEmailLoginPagerAdapter.PageNavigationListener pageNavigationListener2 = this.adapter.navigationListener;
        if (pageNavigationListener2 != null) {
            pageNavigationListener2.exitFlow(true);
        }
        return Unit.INSTANCE;
    }
}
