package app.share;

import com.belvirix.flexcilnote.ui.publicdata.TemplateDataController;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;
import org.jetbrains.annotations.NotNull;

/**
 * Coroutine body that refreshes premium template data; it ignores its input object and finishes in
 * a single step without ever suspending.
 */
@DebugMetadata(c = "com.belvirix.flexcilnote.activities.WritingViewActivity$updateStoreContent$2$3", f = "WritingViewActivity.kt", l = {}, m = "invokeSuspend")
public final class UpdatePremiumTemplateTask extends SuspendLambda implements Function2 {
    public UpdatePremiumTemplateTask(Continuation<? super UpdatePremiumTemplateTask> continuation) {
        super(2, (Continuation) continuation);
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object obj, @NotNull Continuation<?> continuation) {
        return (Continuation<Unit>) (Continuation) new UpdatePremiumTemplateTask((Continuation) continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((UpdatePremiumTemplateTask) (Object) create((CoroutineScope) obj, (Continuation<?>) (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    @NotNull
    public final Object invokeSuspend(@NotNull Object obj) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        // Rethrows a failure carried in the resume value before any work runs.
        ResultKt.throwOnFailure(obj);
        TemplateDataController.INSTANCE.updatePremiumTemplate();
        return Unit.INSTANCE;
    }
}
