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

@DebugMetadata(c = "com.belvirix.flexcilnote.filemanager.mypage.MyPageFragment$getDDayData$1$2$1", f = "MyPageFragment.kt", l = {}, m = "invokeSuspend")
public final class DDayEmptyDelivery extends SuspendLambda implements Function2 {
    public final Function1<EduDDayGetResponse, Unit> callback;

    public DDayEmptyDelivery(Function1<? super EduDDayGetResponse, Unit> callback, Continuation<? super DDayEmptyDelivery> continuation) {
        super(2, (Continuation) continuation);
        this.callback = (Function1<EduDDayGetResponse, Unit>) callback;
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object value, @NotNull Continuation<?> continuation) {
        return (Continuation<Unit>) (Continuation) new DDayEmptyDelivery(this.callback, (Continuation) continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((DDayEmptyDelivery) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object result) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failure in the result is rethrown here instead of being reported as empty.
        ResultKt.throwOnFailure(result);
        // Null is the only value given; the callback must accept a missing response.
        this.callback.invoke(null);
        return Unit.INSTANCE;
    }
}
