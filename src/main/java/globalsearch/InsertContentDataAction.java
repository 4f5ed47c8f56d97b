package globalsearch;

import com.belvirix.flexcilnote.data.GlobalSearchContentDaoData;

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
 * Coroutine body that inserts one content row through the repository's dao.
 */
@DebugMetadata(c = "com.belvirix.flexcilnote.data.globalSearch.GlobalSearchDocumentRepository$insertContentData$1", f = "GlobalSearchRepository.kt", l = {}, m = "invokeSuspend")
public final class InsertContentDataAction extends SuspendLambda implements Function2 {

    public final GlobalSearchDocumentRepository repository;

    public final GlobalSearchContentDaoData data;

    public InsertContentDataAction(GlobalSearchDocumentRepository repository, GlobalSearchContentDaoData globalSearchContentDaoData, Continuation<? super InsertContentDataAction> continuation) {
        super(2, (Continuation) continuation);
        this.repository = repository;
        this.data = globalSearchContentDaoData;
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object obj, @NotNull Continuation<?> continuation) {
        // Builds a fresh instance for each start, so one lambda object can be launched more than
        // once with the same repository and data.
        return (Continuation<Unit>) (Continuation) new InsertContentDataAction(this.repository, this.data, (Continuation) continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Runs the body right away with Unit as the initial result.
        return ((InsertContentDataAction) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // Rethrows if the coroutine was resumed with a failure instead of running the insert.
        ResultKt.throwOnFailure(obj);
        // Runs as one step with no suspension point, so the insert either completes here or
        // throws.
        this.repository.dao.insertContentData(this.data);
        return Unit.INSTANCE;
    }
}
