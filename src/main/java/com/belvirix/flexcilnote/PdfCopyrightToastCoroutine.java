package com.belvirix.flexcilnote;

import android.widget.Toast;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;
import org.jetbrains.annotations.NotNull;



@DebugMetadata(c = "com.belvirix.flexcilnote.MainActivity$onRequestPDFDocument$2$1", f = "MainActivity.kt", l = {}, m = "invokeSuspend")
public final class PdfCopyrightToastCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;

    public PdfCopyrightToastCoroutine(MainActivity mainActivity, Continuation<? super PdfCopyrightToastCoroutine> continuation) {
        super(2, (Continuation) continuation);
        this.activity = mainActivity;
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object obj, @NotNull Continuation<?> continuation) {
        // A new instance per start keeps each launch's continuation separate; the scope argument
        // is not used.
        return (Continuation<Unit>) (Continuation) new PdfCopyrightToastCoroutine(this.activity, (Continuation) continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        return ((PdfCopyrightToastCoroutine) (Object) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // Rethrows when the resumed result carries a failure, so the toast is only shown on a
        // normal start.
        ResultKt.throwOnFailure(obj);
        // The activity serves as the Context for the toast text resource.
        Toast.makeText(this.activity, com.belvirix.flexcilnote.edu.R.string.nopermission_cannotopen_copyright_document, Toast.LENGTH_SHORT).show();
        return Unit.INSTANCE;
    }
}
