/*
 * Suspend lambda that shows the archived-studying-goal popup in the activity's modal container. It
 * does nothing when the container is already visible, inflates the popup layout through
 * getModalPopupView, and only when the result is an ArchievedStudyingGoalPopup attaches a listener
 * and sets it as the container's content at a size from dimension resources. It never suspends, so
 * create, invoke and invokeSuspend complete in one pass.
 */
package app.mainui;

import android.util.SizeF;
import android.view.View;
import android.view.ViewGroup;

import com.belvirix.flexcilnote.MainActivity;
import com.belvirix.flexcilnote.edu.R;
import com.belvirix.flexcilnote.brivotec.ui.ArchievedStudyingGoalPopup;
import com.belvirix.flexcilnote.ui.modalpopup.ModalPopupContainerLayout;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@DebugMetadata(c = "com.belvirix.flexcilnote.MainActivity$onRequireShowArchieveGoalOfDaysModalAction$1", f = "MainActivity.kt", l = {}, m = "invokeSuspend")
public final class ShowArchivedGoalPopupCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    // Activity whose modal container and resources every step reads.
    public final MainActivity activity;

    public ShowArchivedGoalPopupCoroutine(MainActivity mainActivity, Continuation<? super ShowArchivedGoalPopupCoroutine> continuation) {
        super(2, (Continuation) continuation);
        this.activity = mainActivity;
    }

    @NotNull
    @Override
    public final Continuation<Unit> create(@Nullable Object obj, @NotNull Continuation<?> continuation) {
        return (Continuation<Unit>) (Continuation) new ShowArchivedGoalPopupCoroutine(this.activity, (Continuation) continuation);
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        return ((ShowArchivedGoalPopupCoroutine) (Object) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Nullable
    @Override
    public final Object invokeSuspend(@NotNull Object obj) {
        boolean isShowing;
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // Rethrows a failure result before any view work.
        ResultKt.throwOnFailure(obj);
        MainActivity mainActivity = this.activity;
        View view = mainActivity.modalPopupContainer;
        // A missing container counts as not showing, so the code goes on to inflate the popup.
        if (view != null)
            if (view.getVisibility() == View.VISIBLE)
                isShowing = true;
            else
                isShowing = false;
        else
            isShowing = false;
        // Returns early so a second modal never stacks over a visible one.
        if (isShowing) {
            return Unit.INSTANCE;
        }
        boolean isGoalPopup;
        ViewGroup popupView = mainActivity.getModalPopupView(R.layout.modal_popup_archieve_studying_goal_today);
        // Any other view type, including null, skips the rest and nothing is shown.
        if (popupView instanceof ArchievedStudyingGoalPopup) {
            isGoalPopup = true;
        } else {
            isGoalPopup = false;
        }
        if (isGoalPopup) {
            ArchievedStudyingGoalPopup popup = (ArchievedStudyingGoalPopup) popupView;
            // The anonymous listener declares no methods of its own.
            popup.setActionListener(new ArchievedStudyingGoalPopup.ActionListener() {
            });
            // Width and height are read from dimension resources rather than measured from the
            // inflated view.
            float dimension = mainActivity.getResources().getDimension(R.dimen.studying_archived_goal_today_popup_width);
            float dimension2 = mainActivity.getResources().getDimension(R.dimen.studying_archived_goal_today_popup_height);
            ModalPopupContainerLayout container = mainActivity.modalPopupContainer;
            // If the container is null here, the inflated popup is dropped without being shown.
            if (container != null) {
                container.setContentWithSize(popup, new SizeF(dimension, dimension2));
            }
        }
        return Unit.INSTANCE;
    }
}
