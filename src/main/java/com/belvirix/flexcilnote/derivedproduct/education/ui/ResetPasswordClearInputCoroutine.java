package com.belvirix.flexcilnote.derivedproduct.education.ui;

import android.text.Editable;
import android.widget.EditText;

import java.lang.ref.Reference;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;
import org.jetbrains.annotations.NotNull;



/* compiled from: BelvirixEduResetPasswordAdapter.kt */
@DebugMetadata(c = "com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduResetPasswordAdapter$instantiateItem$contentView$2$onNeedNextStep$1$2$1", f = "BelvirixEduResetPasswordAdapter.kt", l = {}, m = "invokeSuspend")
public final class ResetPasswordClearInputCoroutine extends SuspendLambda implements Function2 {
    // Set once in the constructor and passed unchanged to onErrorMessage().
    public final String errorMessage;

    public final BelvirixEduResetPasswordAdapter adapter;

    // Reset-password failure step. In order, it closes progress, reports the error, empties the
    // code field, then signals that the input was cleared.
    public ResetPasswordClearInputCoroutine(BelvirixEduResetPasswordAdapter belvirixEduResetPasswordAdapter, String str, Continuation<? super ResetPasswordClearInputCoroutine> continuation) {
        super(2, (Continuation) continuation);
        this.adapter = belvirixEduResetPasswordAdapter;
        this.errorMessage = str;
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object obj, @NotNull Continuation<?> continuation) {
        // Builds a new instance with the same adapter and message for this continuation.
        return (Continuation<Unit>) (Continuation) new ResetPasswordClearInputCoroutine(this.adapter, this.errorMessage, (Continuation) continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        return ((ResetPasswordClearInputCoroutine) (Object) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failed resume value is rethrown here, so no step of the sequence runs.
        ResultKt.throwOnFailure(obj);
        BelvirixEduResetPasswordAdapter belvirixEduResetPasswordAdapter = this.adapter;
        BelvirixEduResetPasswordAdapter.Callback2 callback2 = belvirixEduResetPasswordAdapter.callback;
        if (callback2 != null) {
            callback2.dismissProgress();
        }
        // This callback is captured once and reused for onInputCleared() below.
        BelvirixEduResetPasswordAdapter.Callback2 currentCallback = belvirixEduResetPasswordAdapter.callback;
        if (currentCallback != null) {
            currentCallback.onErrorMessage(this.errorMessage);
        }
        // The verify layout is held through a Reference. If it has been cleared, the field is left
        // alone but onInputCleared() still fires.
        Reference reference = belvirixEduResetPasswordAdapter.verifyLayoutRef;
        if (reference != null) {
            BelvirixEduEmailVerifyLayout belvirixEduEmailVerifyLayout = (BelvirixEduEmailVerifyLayout) reference.get();
            if (belvirixEduEmailVerifyLayout != null) {
                EditText codeInput = belvirixEduEmailVerifyLayout.codeInput;
                // Every link from the reference to the text is null-checked, so a missing view
                // skips only the clearing.
                if (codeInput != null) {
                    Editable text = codeInput.getText();
                    if (text != null) {
                        text.clear();
                    }
                }
            }
        }
        // This uses the callback read earlier, not a fresh read of adapter.callback.
        if (currentCallback != null) {
            currentCallback.onInputCleared();
        }
        return Unit.INSTANCE;
    }
}
