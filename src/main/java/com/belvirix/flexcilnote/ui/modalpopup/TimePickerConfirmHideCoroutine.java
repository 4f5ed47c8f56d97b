/*
 * Serves as a one-shot coroutine body. invoke() builds a copy through create() on the given
 * continuation and runs invokeSuspend() with Unit, which never suspends and returns Unit. The
 * order here is hide progress, dismiss the modal, then report onSuccess() to the listener. That is
 * the reverse of the D-Day confirm body, where the listener goes before dismissal. All three parts
 * are read through the layout's getters, and any that is null is skipped.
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

// Hides the progress view, dismisses the popup and notifies the listener.
@DebugMetadata(c = "com.belvirix.flexcilnote.ui.modalpopup.TimePickerConfirmPopupContentsLayout$onFinishInflate$3$1$1$1", f = "TimePickerConfirmPopupContentsLayout.kt", l = {}, m = "invokeSuspend")
public final class TimePickerConfirmHideCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {

    // Popup contents from which the getters read the progress view, controller and listener;
    // copies share this reference.
    public final TimePickerConfirmPopupContentsLayout layout;

    public TimePickerConfirmHideCoroutine(TimePickerConfirmPopupContentsLayout timePickerConfirmPopupContentsLayout, Continuation<? super TimePickerConfirmHideCoroutine> continuation) {
        // An arity of 2 matches invoke()'s scope and continuation arguments.
        super(2, (Continuation) continuation);
        this.layout = timePickerConfirmPopupContentsLayout;
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object value, @NotNull Continuation<?> completion) {
        // Only the layout and the new completion pass to the copy; the value is discarded.
        return (Continuation<Unit>) (Continuation) new TimePickerConfirmHideCoroutine(this.layout, (Continuation) completion);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((TimePickerConfirmHideCoroutine) (Object) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object result) {
        CoroutineSingletons coroutineSuspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failure result is rethrown here, so the popup is left untouched.
        ResultKt.throwOnFailure(result);
        TimePickerConfirmPopupContentsLayout timePickerConfirmPopupContentsLayout = this.layout;
        View view = timePickerConfirmPopupContentsLayout.getProgressBar();
        if (view != null) {
            // GONE, so the progress view takes no layout space once work is done.
            view.setVisibility(View.GONE);
        }
        // Dismissal happens before the listener is read, so onSuccess() is called after the modal
        // has been told to close.
        ModalController modalController = timePickerConfirmPopupContentsLayout.getModalController();
        if (modalController != null) {
            modalController.dismiss();
        }
        // Fetched only after dismiss() returns; if null, the popup is closed but no success is
        // reported.
        TimePickerConfirmPopupContentsLayout.TimePickerConfirmListener timePickerConfirmListener = timePickerConfirmPopupContentsLayout.getTimePickerListener();
        if (timePickerConfirmListener != null) {
            timePickerConfirmListener.onSuccess();
        }
        return Unit.INSTANCE;
    }
}
