/*
 * Coroutine body that tidies up the main screen once an automatic sync has ended. It launches two
 * separate coroutines on the main dispatcher: one resets the sync icon and one fades out the sync
 * overlay. Between the two launches it clears the per-document syncing marks by passing an empty
 * selection set. The launches are not awaited, so invokeSuspend returns Unit as soon as they are
 * scheduled. checkVisibility is fixed at construction and carried into copies by create; it
 * decides whether the overlay's current visibility is checked first.
 */
package app.mainui;

import android.view.View;

import com.belvirix.flexcilnote.MainActivity;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.SetsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScope;

import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import org.jetbrains.annotations.NotNull;

/**
 * Runs after auto-sync finishes: hides the sync icon, clears the documents' syncing marks, and
 * ends the sync overlay.
 */
@DebugMetadata(c = "com.belvirix.flexcilnote.MainActivity$onAutoSyncCompletion$1", f = "MainActivity.kt", l = {}, m = "invokeSuspend")
public final class AutoSyncCompletionCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;
    public final boolean checkVisibility;

    public AutoSyncCompletionCoroutine(MainActivity mainActivity, Continuation continuation, boolean checkVisibility) {
        super(2, continuation);
        this.checkVisibility = checkVisibility;
        this.activity = mainActivity;
    }

    @Override
    public final Object invokeSuspend(@NotNull Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(obj);
        MainActivity mainActivity = this.activity;
        mainActivity.getClass();
        CoroutineDispatcher dispatcher = Dispatchers.getDefault();
        // A fresh main-dispatcher scope is built for this launch, so the icon reset runs as its
        // own coroutine and is not waited for here.
        BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getMain()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new HideSyncIconCoroutine(mainActivity, null));
        // The documents lose their syncing marks before the sync overlay is ended below.
        MainActivity.Companion.applyDownloadedSelection(mainActivity, SetsKt.emptySet());
        // With the visibility check, the overlay is ended only while it is shown.
        if (this.checkVisibility) {
            View view = mainActivity.getSyncProgressLayout();
            if (view != null && view.getVisibility() == View.VISIBLE) {
                // The true flag asks EndSyncProcessingCoroutine for the animated fade. A null
                // overlay, or one that is INVISIBLE or GONE, means the overlay coroutine is not
                // launched at all.
                BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getMain()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new EndSyncProcessingCoroutine(mainActivity, null, true));
            }
        } else {
            // Without the check, the overlay coroutine is launched whatever the view's state,
            // still with the animated fade.
            BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getMain()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new EndSyncProcessingCoroutine(mainActivity, null, true));
        }
        return Unit.INSTANCE;
    }

    @Override
    @NotNull
    public final Continuation create(Object obj, @NotNull Continuation continuation) {
        // create carries the visibility flag into the new instance, so a restarted body makes the
        // same choice.
        return new AutoSyncCompletionCoroutine(this.activity, continuation, this.checkVisibility);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((AutoSyncCompletionCoroutine) (Object) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }
}
