/*
 * Acts as a single-step coroutine body. invoke() makes a copy through create(), binds it to the
 * supplied continuation and runs invokeSuspend() with Unit, which never suspends and returns Unit.
 * The steps are the same as in the time picker confirm error path: hide progress, dismiss, then
 * pass the stored message to onError(). Only fields of the shared layout are read, and each null
 * field skips just its own step.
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
@DebugMetadata(c = "com.belvirix.flexcilnote.ui.modalpopup.TimePickerConfirmPopupContentsLayout$setTomorrowTargetStudyTime$1$2$1", f = "TimePickerConfirmPopupContentsLayout.kt", l = {}, m = "invokeSuspend")
public final class TimePickerTomorrowMessageCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {

    // Popup contents read for the progress view, the controller and the listener; the same
    // reference goes into every copy.
    public final TimePickerConfirmPopupContentsLayout layout;

    // Passed to onError() as is; create() carries it into each new instance.
    public final String message;

    public TimePickerTomorrowMessageCoroutine(TimePickerConfirmPopupContentsLayout timePickerConfirmPopupContentsLayout, String message, Continuation<? super TimePickerTomorrowMessageCoroutine> continuation) {
        // An arity of 2 fits the scope and continuation pair given to invoke().
        super(2, (Continuation) continuation);
        this.layout = timePickerConfirmPopupContentsLayout;
        this.message = message;
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object value, @NotNull Continuation<?> completion) {
        // Keeps the layout, the message and the new completion, and ignores the value argument.
        return (Continuation<Unit>) (Continuation) new TimePickerTomorrowMessageCoroutine(this.layout, this.message, (Continuation) completion);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((TimePickerTomorrowMessageCoroutine) (Object) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object result) {
        CoroutineSingletons coroutineSuspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failed result is thrown here, before the progress view or popup changes.
        ResultKt.throwOnFailure(result);
        TimePickerConfirmPopupContentsLayout timePickerConfirmPopupContentsLayout = this.layout;
        View view = timePickerConfirmPopupContentsLayout.progressBar;
        if (view != null) {
            // GONE, so the progress view takes no layout space once work is done.
            view.setVisibility(View.GONE);
        }
        // The popup is dismissed first, so the error reaches the listener after the modal has
        // closed.
        ModalController modalController = timePickerConfirmPopupContentsLayout.modalController;
        if (modalController != null) {
            modalController.dismiss();
        }
        // Looked up after dismissal; when null, the message is never delivered.
        TimePickerConfirmPopupContentsLayout.TimePickerConfirmListener timePickerConfirmListener = timePickerConfirmPopupContentsLayout.timePickerListener;
        if (timePickerConfirmListener != null) {
            timePickerConfirmListener.onError(this.message);
        }
        return Unit.INSTANCE;
    }
}
