package app.mypage;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;
import org.jetbrains.annotations.NotNull;

import response.EduDDayGetResponse;

@DebugMetadata(c = "com.belvirix.flexcilnote.filemanager.mypage.MyPageFragment$getDDayData$1$3$1", f = "MyPageFragment.kt", l = {}, m = "invokeSuspend")
public final class DDayClearDelivery extends SuspendLambda implements Function2 {
    public final Function1<EduDDayGetResponse, Unit> callback;

    public DDayClearDelivery(Function1<? super EduDDayGetResponse, Unit> callback, Continuation<? super DDayClearDelivery> continuation) {
        super(2, (Continuation) continuation);
        this.callback = (Function1<EduDDayGetResponse, Unit>) callback;
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object value, @NotNull Continuation<?> continuation) {
        return (Continuation<Unit>) (Continuation) new DDayClearDelivery(this.callback, (Continuation) continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((DDayClearDelivery) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object result) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failure in the result is rethrown before the callback runs.
        ResultKt.throwOnFailure(result);
        this.callback.invoke(null);
        return Unit.INSTANCE;
    }
}
