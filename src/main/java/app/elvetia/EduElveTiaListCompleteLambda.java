package app.elvetia;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;

import vl.h0_2;

/**
 * Coroutine body that only runs the stored callback once and then returns Unit.
 */
@fl.e_2(c = "com.belvirix.flexcilnote.filemanager.download.EduElveTiaDownloadFragment$getElveTiaList$2$2", f = "EduElveTiaDownloadFragment.kt", l = {}, m = "invokeSuspend")
public final class EduElveTiaListCompleteLambda extends fl.i_2 implements Function2 {

    public final Function0<Unit> callback;

    public EduElveTiaListCompleteLambda(Function0<Unit> function0, dl.a_2<? super EduElveTiaListCompleteLambda> continuation) {
        super(2, (dl.a_2<Object>) continuation);
        this.callback = function0;
    }

    @Override
    @NotNull
    public final dl.a_2<Unit> create(Object obj, @NotNull dl.a_2<?> continuation) {
        return (dl.a_2<Unit>) (dl.a_2) new EduElveTiaListCompleteLambda(this.callback, (dl.a_2<? super EduElveTiaListCompleteLambda>) continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Makes a fresh instance for each call, so each invocation gets its own continuation.
        return ((EduElveTiaListCompleteLambda) (Object) create((h0_2) obj, (dl.a_2<Object>) (dl.a_2<? super Unit>) obj2)).invokeSuspend(Unit.a);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object obj) {
        el.a_2 coroutineSingletons = el.a_2.COROUTINE_SUSPENDED;
        // Throws here if the resumed result carries a failure, so the callback is skipped.
        zk.q_2.b(obj);
        this.callback.invoke();
        return Unit.a;
    }
}
