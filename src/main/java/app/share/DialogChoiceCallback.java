/*
 * Reports a conflict choice to a Kotlin callback. onComplete passes the choice given at
 * construction, while onStart and onDismiss each pass ConflictChoice.CANCEL.
 */
package app.share;

import app.callbacks2.ProcessingResultListener;
import syncconflict.ConflictChoice;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class DialogChoiceCallback implements ProcessingResultListener {
    public final Function1<ConflictChoice, Unit> callback;
    public final ConflictChoice choice;

    public DialogChoiceCallback(Function1<? super ConflictChoice, Unit> function1, ConflictChoice conflictChoice) {
        // The cast narrows the contravariant parameter type, and it holds because this class only
        // ever passes ConflictChoice values to the function.
        this.callback = (Function1<ConflictChoice,Unit>) function1;
        this.choice = conflictChoice;
    }

    @Override
    public void onStart() { this.callback.invoke(ConflictChoice.CANCEL); }

    @Override
    public void onComplete() {
        Function1<ConflictChoice,Unit> f = callback;
        ConflictChoice choice = this.choice;
        f.invoke(choice);
    }

    @Override
    public void onDismiss() {
        callback.invoke(ConflictChoice.CANCEL);
    }
}
