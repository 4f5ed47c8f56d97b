package app.education;

import android.widget.Toast;

import com.belvirix.flexcilnote.derivedproduct.education.ui.activities.BelvirixEduWizardActivity;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;


@DebugMetadata(c = "com.belvirix.flexcilnote.derivedproduct.education.ui.activities.BelvirixEduWizardActivity$updateSupportedDomain$1$1", f = "BelvirixEduWizardActivity.kt", l = {}, m = "invokeSuspend")
public final class ShowToastAction extends SuspendLambda implements Function2 {
    public final BelvirixEduWizardActivity activity;
    public final String message;

    public ShowToastAction(BelvirixEduWizardActivity activity, String message, Continuation<? super ShowToastAction> continuation) {
        // The continuation is handed to the base coroutine class, which uses it to resume the
        // caller once this block finishes.
        super(2, (Continuation) continuation);
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // Each invocation builds a fresh instance through create, so one instance is never run
        // twice.
        return ((ShowToastAction) (Object) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object obj, @NotNull Continuation<?> continuation) {
        return (Continuation<Unit>) (Continuation) new ShowToastAction(this.activity, this.message, (Continuation) continuation);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object obj) {
        // Rethrows a failure carried in the result object before any work is done.
        ResultKt.throwOnFailure(obj);
        // Duration flag 1 is Toast.LENGTH_LONG; the toast needs a main-thread context, which the
        // caller's dispatcher provides.
        Toast.makeText(this.activity, this.message, 1).show();
        return Unit.INSTANCE;
    }
}
