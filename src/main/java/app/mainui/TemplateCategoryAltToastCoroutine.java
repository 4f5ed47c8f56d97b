package app.mainui;

import android.widget.Toast;

import com.belvirix.flexcilnote.MainActivity;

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
 * Coroutine that shows a caller-supplied message as a long toast for a second template category
 * outcome.
 */
@DebugMetadata(c = "com.belvirix.flexcilnote.MainActivity$updateTemplateCategory$1$3$1", f = "MainActivity.kt", l = {}, m = "invokeSuspend")
public final class TemplateCategoryAltToastCoroutine extends SuspendLambda implements Function2 {
    public final MainActivity activity;
    public final String message;

    public TemplateCategoryAltToastCoroutine(MainActivity mainActivity, String str, Continuation<? super TemplateCategoryAltToastCoroutine> continuation) {
        super(2, (Continuation) continuation);
        this.activity = mainActivity;
        this.message = str;
    }

    @NotNull
    @Override
    public final Continuation<Unit> create(@Nullable Object obj, @NotNull Continuation<?> continuation) {
        return (Continuation<Unit>) (Continuation) new TemplateCategoryAltToastCoroutine(this.activity, this.message, (Continuation) continuation);
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        return ((TemplateCategoryAltToastCoroutine) (Object) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Nullable
    @Override
    public final Object invokeSuspend(@NotNull Object obj) {
        // Not stored; nothing here suspends.
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // Throws on a failed result before the toast is built.
        ResultKt.throwOnFailure(obj);
        // Duration 1 is LENGTH_LONG; the activity context requires the main thread.
        Toast.makeText(this.activity, this.message, 1).show();
        return Unit.INSTANCE;
    }
}
