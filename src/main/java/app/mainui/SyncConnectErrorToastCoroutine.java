package app.mainui;

import android.widget.Toast;

import com.belvirix.flexcilnote.MainActivity;
import com.belvirix.flexcilnote.edu.R;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Coroutine that shows a long toast saying the network connection failed.
 */
@DebugMetadata(c = "com.belvirix.flexcilnote.MainActivity$updateSyncStatusViewUI$1$1$1", f = "MainActivity.kt", l = {}, m = "invokeSuspend")
public final class SyncConnectErrorToastCoroutine extends SuspendLambda implements Function2 {
    public final MainActivity activity;

    public SyncConnectErrorToastCoroutine(MainActivity mainActivity, Continuation<? super SyncConnectErrorToastCoroutine> continuation) {
        super(2, (Continuation) continuation);
        this.activity = mainActivity;
    }

    @NotNull
    @Override
    public final Continuation<Unit> create(@Nullable Object obj, @NotNull Continuation<?> continuation) {
        return (Continuation<Unit>) (Continuation) new SyncConnectErrorToastCoroutine(this.activity, (Continuation) continuation);
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        return ((SyncConnectErrorToastCoroutine) (Object) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Nullable
    @Override
    public final Object invokeSuspend(@NotNull Object obj) {
        // Not stored; the body never suspends.
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // A failed result propagates instead of showing the toast.
        ResultKt.throwOnFailure(obj);
        // Duration 1 is Toast.LENGTH_LONG; the activity is the context, so run this on the main
        // thread.
        Toast.makeText(this.activity, (int) R.string.err_failed_connect_network, 1).show();
        return Unit.INSTANCE;
    }
}
