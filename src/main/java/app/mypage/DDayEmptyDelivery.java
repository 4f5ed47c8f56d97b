package app.mypage;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;

import vl.h0_2;
import response.EduDDayGetResponse;

@fl.e_2(c = "com.belvirix.flexcilnote.filemanager.mypage.MyPageFragment$getDDayData$1$2$1", f = "MyPageFragment.kt", l = {}, m = "invokeSuspend")
public final class DDayEmptyDelivery extends fl.i_2 implements Function2 {
    public final Function1<EduDDayGetResponse, Unit> callback;

    public DDayEmptyDelivery(Function1<? super EduDDayGetResponse, Unit> callback, dl.a_2<? super DDayEmptyDelivery> continuation) {
        super(2, (dl.a_2) continuation);
        this.callback = (Function1<EduDDayGetResponse, Unit>) callback;
    }

    @Override
    @NotNull
    public final dl.a_2<Unit> create(Object value, @NotNull dl.a_2<?> continuation) {
        return (dl.a_2<Unit>) (dl.a_2) new DDayEmptyDelivery(this.callback, (dl.a_2) continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((DDayEmptyDelivery) create((h0_2) scope, (dl.a_2) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object result) {
        el.a_2 coroutineSingletons = el.a_2.COROUTINE_SUSPENDED;
        // A failure in the result is rethrown here instead of being reported as empty.
        zk.q_2.b(result);
        // Null is the only value given; the callback must accept a missing response.
        this.callback.invoke(null);
        return Unit.INSTANCE;
    }
}
