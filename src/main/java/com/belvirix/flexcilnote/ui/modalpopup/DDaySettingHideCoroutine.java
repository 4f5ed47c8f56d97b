/*
 * Acts as a one-shot coroutine body with no message of its own. invoke() makes a new instance
 * through create() on the given continuation and runs invokeSuspend() with Unit, which completes
 * without suspending. The steps run in a fixed order: hide progress, call the listener's
 * onConfirm(), then dismiss. Each step reads its own member of the shared layout and is skipped
 * alone when that member is null.
 */
package com.belvirix.flexcilnote.ui.modalpopup;

import android.view.View;

import app.popup2.ModalController;

import kotlin.Unit;
import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;

import kotlinx.coroutines.CoroutineScope;

// Hides the progress view, notifies the listener and dismisses the popup.
@DebugMetadata(c = "com.belvirix.flexcilnote.ui.modalpopup.DDaySettingPopupContentsLayout$processComplete$1$1$1", f = "DDaySettingPopupContentsLayout.kt", l = {}, m = "invokeSuspend")
public final class DDaySettingHideCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {

    // Popup contents that hold the progress view, the listener and the modal controller; every
    // copy shares this reference.
    public final DDaySettingPopupContentsLayout layout;

    public DDaySettingHideCoroutine(DDaySettingPopupContentsLayout dDaySettingPopupContentsLayout, Continuation<? super DDaySettingHideCoroutine> continuation) {
        // An arity of 2 fits the scope and continuation pair passed to invoke().
        super(2, (Continuation) continuation);
        this.layout = dDaySettingPopupContentsLayout;
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object value, @NotNull Continuation<?> completion) {
        // Ignores the value argument; only the layout and the new completion are carried over.
        return (Continuation<Unit>) (Continuation) new DDaySettingHideCoroutine(this.layout, (Continuation) completion);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((DDaySettingHideCoroutine) (Object) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object result) {
        CoroutineSingletons coroutineSuspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        // Throws a failure result before any step runs; the Unit that invoke() passes goes
        // through.
        ResultKt.throwOnFailure(result);
        DDaySettingPopupContentsLayout dDaySettingPopupContentsLayout = this.layout;
        View view = dDaySettingPopupContentsLayout.progressBar;
        if (view != null) {
            // GONE, so the progress view takes no layout space once work is done.
            view.setVisibility(View.GONE);
        }
        // The listener is called before dismissal, so onConfirm() runs while the modal is still
        // shown.
        DDaySettingPopupContentsLayout.DDaySettingListener dDaySettingListener = dDaySettingPopupContentsLayout.listener;
        if (dDaySettingListener != null) {
            dDaySettingListener.onConfirm();
        }
        // With no controller the listener has still been told, but the popup stays on screen.
        ModalController modalController = dDaySettingPopupContentsLayout.modalController;
        if (modalController != null) {
            modalController.dismiss();
        }
        return Unit.INSTANCE;
    }
}
