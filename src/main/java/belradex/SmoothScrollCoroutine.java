/*
 * Coroutine body that scrolls the fragment's RecyclerView to a stored position. create builds a
 * fresh copy carrying the same fragment and position, invoke runs that copy's invokeSuspend, and
 * invokeSuspend does the work without suspending. It returns Unit unless the resume result holds a
 * failure.
 */
package belradex;

import android.view.View;
import com.belvirix.flexcilnote.writingView.belradex.annotation.AnnotationSidemenuFragment;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import org.jetbrains.annotations.NotNull;

@DebugMetadata(c = "com.belvirix.flexcilnote.writingView.belradex.annotation.SideAnnotationFragment$smoothScrollToPositionForRecyclerView$1", f = "SideAnnotationFragment.kt", l = {}, m = "invokeSuspend")
public final class SmoothScrollCoroutine extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    public final AnnotationSidemenuFragment fragment;
    public final int position;

    public SmoothScrollCoroutine(AnnotationSidemenuFragment fragment, int position, Continuation<? super SmoothScrollCoroutine> continuation) {
        // Arity 2 matches the Function2 shape of scope plus continuation.
        super(2, (Continuation) continuation);
        this.fragment = fragment;
        this.position = position;
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object value, @NotNull Continuation<?> continuation) {
        // The value argument, the coroutine scope, is not kept; only the fragment and position
        // carry over.
        return (Continuation<Unit>) (Continuation) new SmoothScrollCoroutine(fragment, position, (Continuation) continuation);
    }


    @Override
    public final Object invoke( CoroutineScope coroutineScope,  Continuation<? super Unit> continuation) {
        // The body never suspends, so invoke finishes with Unit rather than a suspension marker,
        // or throws.
        return ((SmoothScrollCoroutine) (Object) create(coroutineScope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object resumeResult) {
        // A failed resume result is rethrown here before any scrolling.
        ResultKt.throwOnFailure(resumeResult);
        // A visible list animates to the position, and a hidden or
        // absent one jumps there directly.
        boolean isVisible = fragment.recyclerView != null && fragment.recyclerView.getVisibility() == View.VISIBLE;
        if (isVisible) {
            // The field is read again here; if it became null after the visibility check, the
            // method returns without scrolling.
            if (fragment.recyclerView == null) {
                return Unit.INSTANCE;
            }
            fragment.recyclerView.smoothScrollToPosition(position);
        } else {
            // A null list also leads here, and the method returns Unit without scrolling.
            if (fragment.recyclerView == null) {
                return Unit.INSTANCE;
            }
            // Jumps with no animation, as for a list that is INVISIBLE or GONE.
            fragment.recyclerView.scrollToPosition(position);
        }
        return Unit.INSTANCE;
    }
}
