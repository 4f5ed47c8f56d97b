package app.education;

import android.widget.Toast;

import com.belvirix.flexcilnote.derivedproduct.education.ui.activities.BelvirixEduWizardActivity;

import fl.i_2;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;

import zk.q_2;

@fl.e_2(c = "com.belvirix.flexcilnote.derivedproduct.education.ui.activities.BelvirixEduWizardActivity$updateSupportedDomain$1$1", f = "BelvirixEduWizardActivity.kt", l = {}, m = "invokeSuspend")
public final class ShowToastAction extends i_2 implements Function2 {
    public final BelvirixEduWizardActivity activity;
    public final String message;

    public ShowToastAction(BelvirixEduWizardActivity activity, String message, dl.a_2<? super ShowToastAction> continuation) {
        // The continuation is handed to the base coroutine class, which uses it to resume the
        // caller once this block finishes.
        super(2, (dl.a_2) continuation);
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // Each invocation builds a fresh instance through create, so one instance is never run
        // twice.
        return ((ShowToastAction) (Object) create(scope, (dl.a_2) continuation)).invokeSuspend(Unit.a);
    }

    @Override
    @NotNull
    public final dl.a_2<Unit> create(Object obj, @NotNull dl.a_2<?> continuation) {
        return (dl.a_2<Unit>) (dl.a_2) new ShowToastAction(this.activity, this.message, (dl.a_2) continuation);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object obj) {
        // Rethrows a failure carried in the result object before any work is done.
        q_2.b(obj);
        // Duration flag 1 is Toast.LENGTH_LONG; the toast needs a main-thread context, which the
        // caller's dispatcher provides.
        Toast.makeText(this.activity, this.message, 1).show();
        return Unit.a;
    }
}
