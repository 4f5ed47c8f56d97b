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

@DebugMetadata(c = "com.belvirix.flexcilnote.filemanager.mypage.MyPageFragment$getDDayData$1$1$1", f = "MyPageFragment.kt", l = {}, m = "invokeSuspend")
public final class DDayDelivery extends SuspendLambda implements Function2 {
    public final Function1<EduDDayGetResponse, Unit> callback;
    public final EduDDayGetResponse response;

    public DDayDelivery(Function1<? super EduDDayGetResponse, Unit> callback, EduDDayGetResponse response, Continuation<? super DDayDelivery> continuation) {
        super(2, (Continuation) continuation);
        this.callback = (Function1<EduDDayGetResponse, Unit>) callback;
        this.response = response;
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object value, @NotNull Continuation<?> continuation) {
        // A fresh copy per run keeps the callback and response unchanged between runs.
        return (Continuation<Unit>) (Continuation) new DDayDelivery(this.callback, this.response, (Continuation) continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((DDayDelivery) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object result) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // Rethrows a failure carried in the result, so the callback is not called after an error.
        ResultKt.throwOnFailure(result);
        // The response is passed as received and may be null if the caller supplied null.
        this.callback.invoke(this.response);
        return Unit.INSTANCE;
    }
}
