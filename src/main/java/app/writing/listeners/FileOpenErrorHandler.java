/*
 * Coroutine body run when a file cannot be opened in the writing view. It shows a short
 * can't-open-file toast in the fragment's context and then closes the writing view if that context
 * is a WritingViewActivity. create copies the captured fragment into a new instance bound to the
 * given continuation. invoke chains create and invokeSuspend with Unit, and that is how a
 * coroutine builder starts the body. The body has no suspension point and finishes in a single
 * invokeSuspend call.
 */
package app.writing.listeners;

import android.content.Context;
import android.widget.Toast;

import com.belvirix.flexcilnote.activities.WritingViewActivity;
import com.belvirix.flexcilnote.edu.R;
import com.belvirix.flexcilnote.writingView.WritingFragment;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import org.jetbrains.annotations.NotNull;

@DebugMetadata(c = "com.belvirix.flexcilnote.writingView.WritingFragment$onError$1", f = "WritingFragment.kt", l = {}, m = "invokeSuspend")
public final class FileOpenErrorHandler extends SuspendLambda implements Function2<Object, Object, Object> {
    public final WritingFragment fragment;

    public FileOpenErrorHandler(WritingFragment fragment, Continuation<? super FileOpenErrorHandler> continuation) {
        super(2, (Continuation) continuation);
        this.fragment = fragment;
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object value, @NotNull Continuation<?> continuation) {
        return (Continuation<Unit>) (Continuation) new FileOpenErrorHandler(this.fragment, (Continuation) continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((FileOpenErrorHandler) (Object) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object result) {
        WritingViewActivity writingViewActivity;
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        // Rethrows if a failed Result is passed in. With the Unit that invoke supplies, it does
        // nothing.
        ResultKt.throwOnFailure(result);
        // An exception from the toast or from closing the view is printed and swallowed, so the
        // coroutine still completes with Unit.
        try {
            Toast.makeText(this.fragment.getContext(), R.string.error_cant_open_file_key, Toast.LENGTH_SHORT).show();
            Context context = this.fragment.getContext();
            // A context of any other type, or a null one, fails the instanceof test. The toast has
            // already been attempted, and nothing is closed.
            if (context instanceof WritingViewActivity) {
                writingViewActivity = (WritingViewActivity) context;
            } else {
                writingViewActivity = null;
            }
            if (writingViewActivity != null) {
                writingViewActivity.closeWritingView();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Unit.INSTANCE;
    }
}
