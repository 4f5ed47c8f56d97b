package globalsearch;

import com.belvirix.flexcilnote.data.GlobalSearchDocumentDaoData;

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
 * Coroutine body that inserts one document row through the repository's dao.
 */
@DebugMetadata(c = "com.belvirix.flexcilnote.data.globalSearch.GlobalSearchDocumentRepository$insertDocumentData$1", f = "GlobalSearchRepository.kt", l = {}, m = "invokeSuspend")
public final class InsertDocumentDataAction extends SuspendLambda implements Function2 {

    public final GlobalSearchDocumentRepository repository;

    public final GlobalSearchDocumentDaoData data;

    public InsertDocumentDataAction(GlobalSearchDocumentRepository repository, GlobalSearchDocumentDaoData globalSearchDocumentDaoData, Continuation<? super InsertDocumentDataAction> continuation) {
        super(2, (Continuation) continuation);
        this.repository = repository;
        this.data = globalSearchDocumentDaoData;
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object obj, @NotNull Continuation<?> continuation) {
        // Builds a fresh instance for each start, so one lambda object can be launched more than
        // once with the same repository and data.
        return (Continuation<Unit>) (Continuation) new InsertDocumentDataAction(this.repository, this.data, (Continuation) continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Runs the body right away with Unit as the initial result.
        return ((InsertDocumentDataAction) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // Rethrows if the coroutine was resumed with a failure instead of running the insert.
        ResultKt.throwOnFailure(obj);
        // Runs as one step with no suspension point, so the insert either completes here or
        // throws.
        this.repository.dao.insertDocumentData(this.data);
        return Unit.INSTANCE;
    }
}
