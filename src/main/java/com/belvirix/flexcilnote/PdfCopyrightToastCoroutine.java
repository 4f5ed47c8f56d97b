package com.belvirix.flexcilnote;

import android.widget.Toast;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;

import vl.h0_2;

import zk.q_2;

@fl.e_2(c = "com.belvirix.flexcilnote.MainActivity$onRequestPDFDocument$2$1", f = "MainActivity.kt", l = {}, m = "invokeSuspend")
public final class PdfCopyrightToastCoroutine extends fl.i_2 implements Function2 {
    public final MainActivity activity;

    public PdfCopyrightToastCoroutine(MainActivity mainActivity, dl.a_2<? super PdfCopyrightToastCoroutine> continuation) {
        super(2, (dl.a_2) continuation);
        this.activity = mainActivity;
    }

    @Override
    @NotNull
    public final dl.a_2<Unit> create(Object obj, @NotNull dl.a_2<?> continuation) {
        // Each invocation gets a fresh instance that carries the same activity.
        return (dl.a_2<Unit>) (dl.a_2) new PdfCopyrightToastCoroutine(this.activity, (dl.a_2) continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        return ((PdfCopyrightToastCoroutine) (Object) create((h0_2) obj, (dl.a_2) obj2)).invokeSuspend(Unit.a);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object obj) {
        el.a_2 coroutineSingletons = el.a_2.COROUTINE_SUSPENDED;
        // Rethrows if the resumed value holds a failure, so the toast is shown only on a normal
        // resume.
        q_2.b(obj);
        // Duration 0 is Toast.LENGTH_SHORT.
        Toast.makeText(this.activity, com.belvirix.flexcilnote.edu.R.string.nopermission_cannotopen_copyright_document, 0).show();
        return Unit.a;
    }
}
