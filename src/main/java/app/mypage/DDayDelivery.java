package app.mypage;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;

import vl.h0_2;
import response.EduDDayGetResponse;

@fl.e_2(c = "com.belvirix.flexcilnote.filemanager.mypage.MyPageFragment$getDDayData$1$1$1", f = "MyPageFragment.kt", l = {}, m = "invokeSuspend")
public final class DDayDelivery extends fl.i_2 implements Function2 {
    public final Function1<EduDDayGetResponse, Unit> callback;
    public final EduDDayGetResponse response;

    public DDayDelivery(Function1<? super EduDDayGetResponse, Unit> callback, EduDDayGetResponse response, dl.a_2<? super DDayDelivery> continuation) {
        super(2, (dl.a_2) continuation);
        this.callback = (Function1<EduDDayGetResponse, Unit>) callback;
        this.response = response;
    }

    @Override
    @NotNull
    public final dl.a_2<Unit> create(Object value, @NotNull dl.a_2<?> continuation) {
        // A fresh copy per run keeps the callback and response unchanged between runs.
        return (dl.a_2<Unit>) (dl.a_2) new DDayDelivery(this.callback, this.response, (dl.a_2) continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((DDayDelivery) create((h0_2) scope, (dl.a_2) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object result) {
        el.a_2 coroutineSingletons = el.a_2.COROUTINE_SUSPENDED;
        // Rethrows a failure carried in the result, so the callback is not called after an error.
        zk.q_2.b(result);
        // The response is passed as received and may be null if the caller supplied null.
        this.callback.invoke(this.response);
        return Unit.INSTANCE;
    }
}
