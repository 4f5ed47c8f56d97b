/*
 * Coroutine body that DeleteConfirmListener starts after each selected item is removed from trash.
 * It logs one event through the adapter's context when that context is a WritingHost, passing
 * false and null, and does nothing for any other context. It contains no suspension point and
 * completes within a single invokeSuspend call. create makes a fresh instance bound to the same
 * adapter, and invoke runs it with Unit.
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

@DebugMetadata(c = "com.belvirix.flexcilnote.filemanager.trash.TrashGridListItemAdapter$deleteSelectedItems$1", f = "TrashGridListItemAdapter.kt", l = {}, m = "invokeSuspend")
public final class TrashDeleteSelectedCoroutine extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {

    // Adapter whose context decides whether the log event is sent.
    @NotNull
    public final TrashAdapter adapter;

    public TrashDeleteSelectedCoroutine(TrashAdapter trashAdapter, Continuation<? super TrashDeleteSelectedCoroutine> continuation) {
        super(2, (Continuation) continuation);
        this.adapter = trashAdapter;
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object obj, @NotNull Continuation<?> continuation) {
        // Each start gets its own instance, keeping the adapter but no state from earlier runs.
        return (Continuation<Unit>) (Continuation) new TrashDeleteSelectedCoroutine(this.adapter, (Continuation) continuation);
    }

    @Override
    public final Object invoke(CoroutineScope coroutineScope, Continuation<? super Unit> continuation) {
        return ((TrashDeleteSelectedCoroutine) (Object) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failure carried in the resume value is thrown before the context is examined.
        ResultKt.throwOnFailure(obj);
        Context context = this.adapter.context;
        // Only a WritingHost context receives the event; any other context makes this call a
        // no-op.
        WritingHost writingHost = context instanceof WritingHost ? (WritingHost) context : null;
        if (writingHost != null) {
            writingHost.onLog("trashFiles_delDoc", false, null);
        }
        return Unit.INSTANCE;
    }
}
