package com.belvirix.flexcilnote.data.globalSearch;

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
 * Coroutine body that runs when the global search database is first created. Its only step is to
 * touch the document DAO.
 */
@DebugMetadata(c = "com.belvirix.flexcilnote.data.globalSearch.GlobalSearchRoomDatabase$GlobalSearchDatabaseCallback$onCreate$1$1", f = "GlobalSearchRoomDatabase.kt", l = {}, m = "invokeSuspend")
public final class GlobalSearchDatabaseCreateCoroutine extends SuspendLambda implements Function2 {
    public final GlobalSearchRoomDatabase database;

    // Keeps the database so that create() can rebuild this coroutine for a new continuation.
    public GlobalSearchDatabaseCreateCoroutine(GlobalSearchRoomDatabase globalSearchRoomDatabase, Continuation<? super GlobalSearchDatabaseCreateCoroutine> continuation) {
        super(2, (Continuation) continuation);
        this.database = globalSearchRoomDatabase;
    }

    // Returns a fresh instance holding the same database. Each run of the coroutine gets its own
    // state object.
    @Override
    @NotNull
    public final Continuation<Unit> create(Object obj, @NotNull Continuation<?> continuation) {
        return (Continuation<Unit>) (Continuation) new GlobalSearchDatabaseCreateCoroutine(this.database, (Continuation) continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        // Builds a new instance for this scope and continuation, then runs its body straight away.
        return ((GlobalSearchDatabaseCreateCoroutine) (Object) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failure result passed in as the resume value is rethrown here, before any database
        // work.
        ResultKt.throwOnFailure(obj);
        // The return value is ignored. Only the call to documentDao() matters here.
        this.database.documentDao();
        return Unit.INSTANCE;
    }
}
