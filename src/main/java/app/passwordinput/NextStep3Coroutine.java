/*
 * Coroutine body for another step of the password input page's next-step action: it selects all
 * text in the password field when the UI layout and field are present, then hands the captured
 * text to the layout's postMessage. No suspension point exists, so the body runs straight through
 * and returns Unit.
 */
package app.passwordinput;

import android.widget.EditText;

import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduPasswordInputPageLayout;
import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduPasswordInputUILayout;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;
import org.jetbrains.annotations.NotNull;


@DebugMetadata(c = "com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduPasswordInputPageLayout$onNextStepAction$3$1", f = "BelvirixEduPasswordInputPageLayout.kt", l = {}, m = "invokeSuspend")
public final class NextStep3Coroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final BelvirixEduPasswordInputPageLayout $layout;
    public final String $text;

    public NextStep3Coroutine(BelvirixEduPasswordInputPageLayout belvirixEduPasswordInputPageLayout, String text, Continuation<? super NextStep3Coroutine> completion) {
        super(2, (Continuation) completion);
        this.$layout = belvirixEduPasswordInputPageLayout;
        this.$text = text;
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object value, @NotNull Continuation<?> completion) {
        // A new instance is made per launch with the same captured layout and text, keeping runs
        // independent.
        return (Continuation<Unit>) (Continuation) new NextStep3Coroutine(this.$layout, this.$text, (Continuation) completion);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object scope, Object completion) {
        // Builds an instance bound to the given scope and continuation and invokes its body at
        // once with Unit as the starting result.
        return ((NextStep3Coroutine) (Object) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object result) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failed result is rethrown here, so nothing touches the UI after a failure.
        ResultKt.throwOnFailure(result);
        EditText editText;
        BelvirixEduPasswordInputUILayout uILayout = this.$layout.uiLayout;
        // If the UI layout or password field is absent, selection is skipped but posting still
        // happens.
        if (uILayout != null && (editText = uILayout.passwordEdit) != null) {
            editText.selectAll();
        }
        BelvirixEduPasswordInputPageLayout.access$postMessage(this.$layout, this.$text);
        return Unit.INSTANCE;
    }
}
