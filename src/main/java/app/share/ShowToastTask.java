package app.share;

import android.widget.Toast;

import com.belvirix.flexcilnote.activities.WritingViewActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;

/**
 * Coroutine body that shows a long toast with the stored message on the activity.
 */
@fl.e_2(c = "com.belvirix.flexcilnote.activities.WritingViewActivity$updateStoreContent$3$1", f = "WritingViewActivity.kt", l = {}, m = "invokeSuspend")
public final class ShowToastTask extends fl.i_2 implements Function2 {
    public final WritingViewActivity activity;
    public final String message;

    public ShowToastTask(WritingViewActivity activity, String message, dl.a_2<? super ShowToastTask> continuation) {
        super(2, (dl.a_2) continuation);
        this.activity = activity;
        this.message = message;
    }

    @Override
    @NotNull
    public final dl.a_2<Unit> create(Object obj, @NotNull dl.a_2<?> continuation) {
        // A fresh task copies the activity and message so each run shows the same text.
        return (dl.a_2<Unit>) (dl.a_2) new ShowToastTask(this.activity, this.message, (dl.a_2) continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((ShowToastTask) (Object) create((vl.h0_2) obj, (dl.a_2<?>) (dl.a_2) obj2)).invokeSuspend(Unit.a);
    }

    @Override
    @NotNull
    public final Object invokeSuspend(@NotNull Object obj) {
        el.a_2 suspended = el.a_2.COROUTINE_SUSPENDED;
        // Rethrows a failure carried in the resume value before the toast is shown.
        zk.q_2.b(obj);
        // The duration value 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, this.message, 1).show();
        return Unit.a;
    }
}
