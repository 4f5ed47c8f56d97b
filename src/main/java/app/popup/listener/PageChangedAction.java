/*
 * Coroutine body that, when run, asks the owning fragment to schedule a scroll to a page. It
 * captures the fragment, the page index and the direction. create copies these into a fresh
 * instance bound to a new continuation, and invoke builds that copy and runs invokeSuspend on it.
 * invokeSuspend then does the scroll in one step, with no suspension point.
 */
package app.popup.listener;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import org.jetbrains.annotations.NotNull;

@DebugMetadata(
        c = "com.belvirix.flexcilnote.writingView.belradex.navgations.SideNavigationFragment$NavigationStateListenerImpl$onCurrentPageChanged$1",
        f = "SideNavigationFragment.kt",
        l = {},
        m = "invokeSuspend"
)
public final class PageChangedAction extends SuspendLambda implements Function2<Object, Object, Object> {

    public final int pageIndex;
    public final boolean isForward;
    public final SideNavigationFragment owner;

    public PageChangedAction(SideNavigationFragment ownerObj, int pageindex, boolean isforward,
                             Continuation<? super PageChangedAction> cont) {
        // Arity 2 matches Function2: a receiver scope and a continuation.
        super(2, (Continuation) cont);
        this.owner = ownerObj;
        this.pageIndex = pageindex;
        this.isForward = isforward;
    }

    @NotNull
    @Override
    public final Continuation<Unit> create(Object object, @NotNull Continuation<?> cont) {
        return (Continuation<Unit>) (Continuation) new PageChangedAction(this.owner, this.pageIndex, this.isForward,
                (Continuation) cont);
    }

    @Override
    public final Object invoke(Object object, Object continuation) {
        return ((PageChangedAction) (Object) this.create((CoroutineScope) object, (Continuation) continuation))
                .invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object result) {
        // Rethrows if the resumed result carries a failure, so a failed start never reaches the
        // scroll.
        ResultKt.throwOnFailure(result);
        SideNavigationFragment.scheduleScrollTo(this.owner, this.pageIndex, this.isForward);
        return Unit.INSTANCE;
    }
}
