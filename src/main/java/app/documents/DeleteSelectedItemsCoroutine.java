/*
 * Coroutine body that, when launched, asks the fragment's hosting Context to run the document
 * action docfrag_permanent_delDoc with false and null arguments. create makes a new instance bound
 * to the same fragment for each launch, and invoke builds one and runs invokeSuspend with Unit.
 * invokeSuspend has no suspension point, so it finishes in a single call and returns Unit.
 */
package app.documents;

import android.content.Context;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;

import kotlinx.coroutines.CoroutineScope;
import app.cloudsync.WritingHost;

@DebugMetadata(c = "com.belvirix.flexcilnote.filemanager.documents.DocumentsFragment$_onDeleteSelectedItems$1", f = "DocumentsFragment.kt", l = {}, m = "invokeSuspend")
public final class DeleteSelectedItemsCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final DocumentsFragment fragment;

    public DeleteSelectedItemsCoroutine(DocumentsFragment documentsFragment, Continuation<? super DeleteSelectedItemsCoroutine> continuation) {
        // Arity 2 matches the two arguments of Function2.invoke.
        super(2, (Continuation) continuation);
        this.fragment = documentsFragment;
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object value, @NotNull Continuation<?> continuation) {
        return (Continuation<Unit>) (Continuation) new DeleteSelectedItemsCoroutine(this.fragment, (Continuation) continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((DeleteSelectedItemsCoroutine) (Object) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object result) {
        // Rethrows if the coroutine was resumed with a failure result.
        ResultKt.throwOnFailure(result);
        Context context = this.fragment.getContext();
        // A null context, as when the fragment is detached, or a context that isn't a WritingHost
        // skips the action.
        WritingHost writingHost = null;
        if (context instanceof WritingHost) {
            writingHost = (WritingHost) context;
        }
        if (writingHost != null) {
            writingHost.onDocumentAction("docfrag_permanent_delDoc", false, null);
        }
        return Unit.INSTANCE;
    }
}
