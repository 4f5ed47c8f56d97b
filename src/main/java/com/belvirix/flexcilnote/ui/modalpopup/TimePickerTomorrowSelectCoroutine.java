/*
 * Runs as a one-shot coroutine body. invoke() builds a new instance with create() on the supplied
 * continuation and calls invokeSuspend() with Unit, which finishes in one pass and returns Unit.
 * The message fixed at construction goes to the listener's onFailure(), not onError() as in the
 * two other message-carrying time picker bodies. That call comes after the progress view is hidden
 * and the modal is dismissed, and each null layout field skips only its step.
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

// Hides the progress view, dismisses the popup and passes the message to the listener.
@DebugMetadata(c = "com.belvirix.flexcilnote.ui.modalpopup.TimePickerConfirmPopupContentsLayout$setTomorrowTargetStudyTime$1$3$1", f = "TimePickerConfirmPopupContentsLayout.kt", l = {}, m = "invokeSuspend")
public final class TimePickerTomorrowSelectCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {

    // Popup contents that give the progress view, the controller and the listener; the reference
    // is shared with every copy.
    public final TimePickerConfirmPopupContentsLayout layout;

    // Sent to onFailure() without change; create() copies it into each new instance.
    public final String message;

    public TimePickerTomorrowSelectCoroutine(TimePickerConfirmPopupContentsLayout timePickerConfirmPopupContentsLayout, String message, Continuation<? super TimePickerTomorrowSelectCoroutine> continuation) {
        // An arity of 2 corresponds to the scope and continuation that invoke() gets.
        super(2, (Continuation) continuation);
        this.layout = timePickerConfirmPopupContentsLayout;
        this.message = message;
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object value, @NotNull Continuation<?> completion) {
        // The value argument is not used; the copy holds the layout, the message and the new
        // completion.
        return (Continuation<Unit>) (Continuation) new TimePickerTomorrowSelectCoroutine(this.layout, this.message, (Continuation) completion);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((TimePickerTomorrowSelectCoroutine) (Object) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object result) {
        CoroutineSingletons coroutineSuspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        // Throws a failure result before any view or popup is touched.
        ResultKt.throwOnFailure(result);
        TimePickerConfirmPopupContentsLayout timePickerConfirmPopupContentsLayout = this.layout;
        View view = timePickerConfirmPopupContentsLayout.progressBar;
        if (view != null) {
            // GONE, so the progress view takes no layout space once work is done.
            view.setVisibility(View.GONE);
        }
        // The popup is closed before the failure is reported, so onFailure() runs after dismissal.
        ModalController modalController = timePickerConfirmPopupContentsLayout.modalController;
        if (modalController != null) {
            modalController.dismiss();
        }
        // Fetched after dismiss() returns; if null, the message goes nowhere.
        TimePickerConfirmPopupContentsLayout.TimePickerConfirmListener timePickerConfirmListener = timePickerConfirmPopupContentsLayout.timePickerListener;
        if (timePickerConfirmListener != null) {
            timePickerConfirmListener.onFailure(this.message);
        }
        return Unit.INSTANCE;
    }
}
