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
 * Coroutine that shows a caller-supplied message as a long toast for the template category update.
 */
@DebugMetadata(c = "com.belvirix.flexcilnote.MainActivity$updateTemplateCategory$1$2$1", f = "MainActivity.kt", l = {}, m = "invokeSuspend")
public final class TemplateCategoryToastCoroutine extends SuspendLambda implements Function2 {
    public final MainActivity activity;
    public final String message;

    public TemplateCategoryToastCoroutine(MainActivity mainActivity, String str, Continuation<? super TemplateCategoryToastCoroutine> continuation) {
        super(2, (Continuation) continuation);
        this.activity = mainActivity;
        this.message = str;
    }

    @NotNull
    @Override
    public final Continuation<Unit> create(@Nullable Object obj, @NotNull Continuation<?> continuation) {
        return (Continuation<Unit>) (Continuation) new TemplateCategoryToastCoroutine(this.activity, this.message, (Continuation) continuation);
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        return ((TemplateCategoryToastCoroutine) (Object) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Nullable
    @Override
    public final Object invokeSuspend(@NotNull Object obj) {
        // Not stored; the body never suspends.
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // A failed result throws before any UI work.
        ResultKt.throwOnFailure(obj);
        // Duration 1 is LENGTH_LONG; the message is shown as given, so a null or empty string is
        // not filtered here.
        Toast.makeText(this.activity, this.message, 1).show();
        return Unit.INSTANCE;
    }
}
