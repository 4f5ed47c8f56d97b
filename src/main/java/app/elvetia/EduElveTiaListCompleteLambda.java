package app.elvetia;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;
import org.jetbrains.annotations.NotNull;


/**
 * Coroutine body that only runs the stored callback once and then returns Unit.
 */
@DebugMetadata(c = "com.belvirix.flexcilnote.filemanager.download.EduElveTiaDownloadFragment$getElveTiaList$2$2", f = "EduElveTiaDownloadFragment.kt", l = {}, m = "invokeSuspend")
public final class EduElveTiaListCompleteLambda extends SuspendLambda implements Function2 {

    public final Function0<Unit> callback;

    public EduElveTiaListCompleteLambda(Function0<Unit> function0, Continuation<? super EduElveTiaListCompleteLambda> continuation) {
        super(2, (Continuation<Object>) continuation);
        this.callback = function0;
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object obj, @NotNull Continuation<?> continuation) {
        return (Continuation<Unit>) (Continuation) new EduElveTiaListCompleteLambda(this.callback, (Continuation<? super EduElveTiaListCompleteLambda>) continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Makes a fresh instance for each call, so each invocation gets its own continuation.
        return ((EduElveTiaListCompleteLambda) (Object) create((CoroutineScope) obj, (Continuation<Object>) (Continuation<? super Unit>) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // Throws here if the resumed result carries a failure, so the callback is skipped.
        ResultKt.throwOnFailure(obj);
        this.callback.invoke();
        return Unit.INSTANCE;
    }
}
