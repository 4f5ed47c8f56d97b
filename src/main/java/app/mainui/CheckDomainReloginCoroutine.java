package app.mainui;

import android.widget.Toast;

import com.belvirix.flexcilnote.MainActivity;
import com.belvirix.flexcilnote.edu.R;

import app.education2.EduClient;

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
 * Coroutine run when the domain is unsupported: it clears the login and tells the user to sign in
 * again.
 */
@DebugMetadata(c = "com.belvirix.flexcilnote.MainActivity$checkSupportedDomain$1$1", f = "MainActivity.kt", l = {}, m = "invokeSuspend")
public final class CheckDomainReloginCoroutine extends SuspendLambda implements Function2 {
    public final MainActivity activity;

    public CheckDomainReloginCoroutine(MainActivity mainActivity, Continuation<? super CheckDomainReloginCoroutine> continuation) {
        super(2, (Continuation) continuation);
        this.activity = mainActivity;
    }

    @NotNull
    @Override
    public final Continuation<Unit> create(@Nullable Object obj, @NotNull Continuation<?> continuation) {
        return (Continuation<Unit>) (Continuation) new CheckDomainReloginCoroutine(this.activity, (Continuation) continuation);
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        return ((CheckDomainReloginCoroutine) (Object) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Nullable
    @Override
    public final Object invokeSuspend(@NotNull Object obj) {
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        ResultKt.throwOnFailure(obj);
        EduClient.INSTANCE.getClass();
        // Auth info is cleared before the toast, so the relogin prompt never sees stale
        // credentials.
        EduClient.clearAuthInfo(this.activity);
        // Duration 0 is LENGTH_SHORT.
        Toast.makeText(this.activity, (int) R.string.belvirix_edu_needrelogin, 0).show();
        // Posted to the decor view so it runs after this coroutine finishes; action code 0 picks
        // the handler behaviour.
        this.activity.getWindow().getDecorView().post(new LBatchDownloadList(this.activity, 0));
        return Unit.INSTANCE;
    }
}
