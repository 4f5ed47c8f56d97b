package app.share;

import com.belvirix.flexcilnote.ui.publicdata.TemplateDataController;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;

/**
 * Coroutine body that refreshes premium template data; it ignores its input object and finishes in
 * a single step without ever suspending.
 */
@fl.e_2(c = "com.belvirix.flexcilnote.activities.WritingViewActivity$updateStoreContent$2$3", f = "WritingViewActivity.kt", l = {}, m = "invokeSuspend")
public final class UpdatePremiumTemplateTask extends fl.i_2 implements Function2 {
    public UpdatePremiumTemplateTask(dl.a_2<? super UpdatePremiumTemplateTask> continuation) {
        super(2, (dl.a_2) continuation);
    }

    @Override
    @NotNull
    public final dl.a_2<Unit> create(Object obj, @NotNull dl.a_2<?> continuation) {
        return (dl.a_2<Unit>) (dl.a_2) new UpdatePremiumTemplateTask((dl.a_2) continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((UpdatePremiumTemplateTask) (Object) create((vl.h0_2) obj, (dl.a_2<?>) (dl.a_2) obj2)).invokeSuspend(Unit.a);
    }

    @Override
    @NotNull
    public final Object invokeSuspend(@NotNull Object obj) {
        el.a_2 suspended = el.a_2.COROUTINE_SUSPENDED;
        // Rethrows a failure carried in the resume value before any work runs.
        zk.q_2.b(obj);
        TemplateDataController.INSTANCE.updatePremiumTemplate();
        return Unit.a;
    }
}
