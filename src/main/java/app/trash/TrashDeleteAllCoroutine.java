/*
 * Coroutine body that DeleteAllConfirmListener launches after each removal. When run, it checks
 * whether the adapter's context implements WritingHost; if so, it sends one log event with false
 * and null as its extra arguments, and otherwise it does nothing. It never suspends, so it
 * finishes in its first invokeSuspend call. Each start goes through create, which builds a fresh
 * instance on the same adapter, and invoke runs that instance with Unit.
 */
package app.trash;

import android.content.Context;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.intrinsics.CoroutineSingletons;

import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlinx.coroutines.CoroutineScope;

import app.cloudsync.WritingHost;

@DebugMetadata(c = "com.belvirix.flexcilnote.filemanager.trash.TrashGridListItemAdapter$deleteAllItems$1", f = "TrashGridListItemAdapter.kt", l = {}, m = "invokeSuspend")
public final class TrashDeleteAllCoroutine extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {

    // Adapter whose context is tested for WritingHost, held for the life of this coroutine.
    @NotNull
    public final TrashAdapter adapter;

    public TrashDeleteAllCoroutine(TrashAdapter trashAdapter, Continuation<? super TrashDeleteAllCoroutine> continuation) {
        super(2, (Continuation) continuation);
        this.adapter = trashAdapter;
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object obj, @NotNull Continuation<?> continuation) {
        // A new instance is built for each start, so repeated launches never share one run.
        return (Continuation<Unit>) (Continuation) new TrashDeleteAllCoroutine(this.adapter, (Continuation) continuation);
    }

    @Override
    public final Object invoke(CoroutineScope coroutineScope, Continuation<? super Unit> continuation) {
        return ((TrashDeleteAllCoroutine) (Object) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failed resume result is rethrown here, before any logging is attempted.
        ResultKt.throwOnFailure(obj);
        Context context = this.adapter.context;
        // A context that does not implement WritingHost leads to no log at all.
        WritingHost writingHost = context instanceof WritingHost ? (WritingHost) context : null;
        if (writingHost != null) {
            writingHost.onLog("trrash allItems_delDoc", false, null);
        }
        return Unit.INSTANCE;
    }
}
