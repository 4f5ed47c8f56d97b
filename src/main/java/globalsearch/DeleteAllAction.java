/*
 * Runs the repository DAO's deleteAll inside a two-argument suspend block. create rebinds the
 * captured view model to a fresh continuation, and invoke runs that new copy with Unit.
 */
package globalsearch;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import org.jetbrains.annotations.NotNull;

@DebugMetadata(c = "com.belvirix.flexcilnote.data.globalSearch.GlobalSearchViewModel$deleteAll$1", f = "GlobalViewModel.kt", l = {}, m = "invokeSuspend")
public final class DeleteAllAction extends SuspendLambda implements Function2<Object, Object, Object> {

    public final GlobalSearchViewModel viewModel;

    public DeleteAllAction(GlobalSearchViewModel globalSearchViewModel, Continuation<? super DeleteAllAction> continuation) {
        super(2, (Continuation) continuation);
        this.viewModel = globalSearchViewModel;
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object obj, @NotNull Continuation<?> continuation) {
        return (Continuation<Unit>) (Continuation) new DeleteAllAction(this.viewModel, (Continuation) continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((DeleteAllAction) (Object) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object obj) {
        // A failure passed in as the resume value is thrown here, before anything is deleted.
        ResultKt.throwOnFailure(obj);
        this.viewModel.getRepository().getDao().deleteAll();
        // There is no suspension point, so the DAO call runs to completion before Unit is
        // returned.
        return Unit.INSTANCE;
    }
}
