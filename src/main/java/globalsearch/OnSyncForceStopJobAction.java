/*
 * Deletes the file at the sync file info's path, but only while a separate target path still
 * exists. create copies the target path and sync file info onto a fresh continuation, and invoke
 * runs that copy with Unit.
 */
package globalsearch;

import app.pdf.session.FileHelper;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import org.jetbrains.annotations.NotNull;

@DebugMetadata(c = "com.belvirix.flexcilnote.data.globalSearch.GlobalSearchViewModel$onSync$forceStopJob$1", f = "GlobalViewModel.kt", l = {}, m = "invokeSuspend")
public final class OnSyncForceStopJobAction extends SuspendLambda implements Function2<Object, Object, Object> {

    public final String targetPath;

    public final GlobalSearchViewModel.SyncFileInfo syncFileInfo;

    // targetPath only gates the delete; the file actually removed is syncFileInfo.filePath.
    public OnSyncForceStopJobAction(String str, GlobalSearchViewModel.SyncFileInfo syncFileInfo, Continuation<? super OnSyncForceStopJobAction> continuation) {
        super(2, (Continuation) continuation);
        this.targetPath = str;
        this.syncFileInfo = syncFileInfo;
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object obj, @NotNull Continuation<?> continuation) {
        return (Continuation<Unit>) (Continuation) new OnSyncForceStopJobAction(this.targetPath, this.syncFileInfo, (Continuation) continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((OnSyncForceStopJobAction) (Object) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(obj);
        boolean initialized = FileHelper.initialized;
        // While the target path exists, the sync file is removed if present.
        if (FileHelper.exists(this.targetPath)) {
            GlobalSearchViewModel.SyncFileInfo syncFileInfo = this.syncFileInfo;
            String filePath = syncFileInfo.filePath;
            // Checking before deleting means a missing sync file, or a missing target path, ends
            // the block without touching the disk.
            if (FileHelper.exists(filePath)) {
                FileHelper.delete(filePath);
            }
        }
        // Returns Unit whether or not anything was deleted; a failure in the resume value is
        // thrown earlier by throwOnFailure.
        return Unit.INSTANCE;
    }
}
