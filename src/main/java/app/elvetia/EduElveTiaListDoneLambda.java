/*
 * Kotlin suspend lambda that runs a stored no-argument callback when its body executes. create
 * makes a fresh copy bound to a new continuation. invoke builds that copy and immediately runs
 * invokeSuspend with Unit. invokeSuspend rethrows a failed result first, so the callback runs only
 * on success.
 */
package app.elvetia;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;
import org.jetbrains.annotations.NotNull;


@DebugMetadata(c = "com.belvirix.flexcilnote.filemanager.download.EduElveTiaDownloadFragment$getElveTiaList$4", f = "EduElveTiaDownloadFragment.kt", l = {}, m = "invokeSuspend")
public final class EduElveTiaListDoneLambda extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Function0<Unit> callback;

    public EduElveTiaListDoneLambda(Function0<Unit> function0, Continuation<? super EduElveTiaListDoneLambda> continuation) {
        // Arity 2 matches Function2, whose two arguments are the coroutine scope and the
        // continuation.
        super(2, (Continuation<Object>) continuation);
        this.callback = function0;
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object value, @NotNull Continuation<?> continuation) {
        // The value argument is ignored, and only the callback carries over into the copy.
        return (Continuation<Unit>) (Continuation) new EduElveTiaListDoneLambda(this.callback, (Continuation<? super EduElveTiaListDoneLambda>) continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // The scope must be a CoroutineScope, or this cast throws.
        return ((EduElveTiaListDoneLambda) (Object) create((CoroutineScope) scope, (Continuation<Object>) (Continuation<? super Unit>) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object result) {
        ResultKt.throwOnFailure(result);
        this.callback.invoke();
        return Unit.INSTANCE;
    }
}
