/*
 * Runs as a one-shot coroutine body. invoke() builds a fresh copy through create(), binds it to
 * the given continuation and calls invokeSuspend() with Unit. That call has no suspension point,
 * so it runs to the end in one pass and returns Unit. The only state it touches belongs to the
 * shared layout: its progress view, its context and its modal controller.
 */
package com.belvirix.flexcilnote.ui.modalpopup;

import android.view.View;
import android.widget.Toast;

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

// Hides the progress view, shows the message as a toast and dismisses the popup.
@DebugMetadata(c = "com.belvirix.flexcilnote.ui.modalpopup.DDaySettingPopupContentsLayout$processComplete$1$2$1", f = "DDaySettingPopupContentsLayout.kt", l = {}, m = "invokeSuspend")
public final class DDaySettingErrorToastCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {

    // Popup contents that supply the progress view, the context and the controller; create() hands
    // the same reference to each copy.
    public final DDaySettingPopupContentsLayout layout;

    // Shown as the toast text as given, and carried unchanged into every copy.
    public final String message;

    public DDaySettingErrorToastCoroutine(DDaySettingPopupContentsLayout dDaySettingPopupContentsLayout, String message, Continuation<? super DDaySettingErrorToastCoroutine> continuation) {
        // An arity of 2 matches the (scope, continuation) pair that invoke() receives.
        super(2, (Continuation) continuation);
        this.layout = dDaySettingPopupContentsLayout;
        this.message = message;
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object value, @NotNull Continuation<?> completion) {
        // The value argument is ignored; a copy carries over only layout, message and the new
        // completion.
        return (Continuation<Unit>) (Continuation) new DDaySettingErrorToastCoroutine(this.layout, this.message, (Continuation) completion);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((DDaySettingErrorToastCoroutine) (Object) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object result) {
        CoroutineSingletons coroutineSuspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        // Rethrows if the incoming result holds a failure, so no UI step runs in that case;
        // invoke() always passes Unit.
        ResultKt.throwOnFailure(result);
        DDaySettingPopupContentsLayout dDaySettingPopupContentsLayout = this.layout;
        View view = dDaySettingPopupContentsLayout.progressBar;
        if (view != null) {
            // GONE, so the progress view takes no layout space once work is done.
            view.setVisibility(View.GONE);
        }
        // The layout's context is used because the toast may
        // outlive the popup.
        Toast.makeText(dDaySettingPopupContentsLayout.getContext(), this.message, Toast.LENGTH_LONG).show();
        // Dismissal is the last step; with a null controller the toast still shows but the popup
        // stays open.
        ModalController modalController = dDaySettingPopupContentsLayout.modalController;
        if (modalController != null) {
            modalController.dismiss();
        }
        return Unit.INSTANCE;
    }
}
