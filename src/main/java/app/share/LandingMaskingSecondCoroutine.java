/*
 * Shows the second masking landing balloon beside the writing fragment's side menu button. It
 * builds an anchor rect from the button's horizontal bounds, stretched vertically. It sizes the
 * popup from dimension resources, inflates the popup layout through the activity's balloon
 * container and shows it in the stylus or regular style, depending on ConfigManager. Closing the
 * popup runs the supplied callback through LandingMaskingSecondListener. The body never suspends
 * and returns Unit.
 */
package app.share;

import android.graphics.Rect;
import android.util.SizeF;
import android.view.View;
import android.view.ViewGroup;

import app.control.DrawingResources;
import app.control.ViewMetrics;
import app.settings.ConfigManager;
import com.belvirix.flexcilnote.activities.WritingViewActivity;
import com.belvirix.flexcilnote.edu.R;
import com.belvirix.flexcilnote.ui.ballonpopup.BallonPopupContainer;
import com.belvirix.flexcilnote.ui.landing.WritingViewLandingUILayout;
import com.belvirix.flexcilnote.writingView.WritingFragment;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

import org.jetbrains.annotations.NotNull;

@DebugMetadata(c = "com.belvirix.flexcilnote.activities.WritingViewActivity$showLandingMaskingSecondUI$1", f = "WritingViewActivity.kt", l = {}, m = "invokeSuspend")
public final class LandingMaskingSecondCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final WritingViewActivity activity;
    public final Function0<Unit> callback;

    public LandingMaskingSecondCoroutine(WritingViewActivity activity, Function0<Unit> callback, Continuation<? super LandingMaskingSecondCoroutine> continuation) {
        super(2, (Continuation) continuation);
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    @NotNull
    public Continuation create(Object obj, @NotNull Continuation continuation) {
        // Builds a fresh instance for the new continuation, carrying over the activity and
        // callback; the first argument is not used.
        return (Continuation) new LandingMaskingSecondCoroutine(this.activity, this.callback, continuation);
    }

    @Override
    public Object invoke(Object scope, Object continuation) {
        // Creates an instance for the continuation and runs its body straight away with Unit as
        // the resumed result.
        return ((LandingMaskingSecondCoroutine) (Object)create((CoroutineScope)scope, (Continuation)continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public Object invokeSuspend(@NotNull Object $result) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // Rethrows a failed resumption result before touching any views.
        ResultKt.throwOnFailure($result);
        boolean isStylusReady = ConfigManager.INSTANCE.isStylusReady();
        WritingViewActivity activity = this.activity;
        WritingFragment fragment = activity.writingFragment;
        Rect erasorRect = null;
        if (fragment != null) {
            Rect rect = new Rect();
            View view = fragment.sideMenuButton;
            if (view != null) {
                view.getGlobalVisibleRect(rect);
            }
            // Only left and right come from the button; top and bottom are replaced. For example,
            // a button at (0, 300, 80, 380) with a status bar height of 60 and a PDF view 2000
            // pixels high gives the anchor (0, 60, 80, 2000). With no button, left and right stay
            // 0.
            rect.top = ViewMetrics.statusBarHeight;
            View view2 = fragment.pdfView;
            // Falls back to the full screen height when the PDF view is missing.
            rect.bottom = view2 != null ? view2.getHeight() : ViewMetrics.screenSize.getHeight();
            erasorRect = rect;
        }
        if (erasorRect == null) {
            return Unit.INSTANCE;
        }
        // These defaults are used if reading a dimension throws; a failed height lookup keeps the
        // width already read from resources.
        float width = DrawingResources.defaultConfirmPopupSize.getWidth();
        float height = DrawingResources.defaultConfirmPopupSize.getHeight();
        try {
            width = activity.getResources().getDimension(R.dimen.writing_landing_masking_ui_second_width);
            height = activity.getResources().getDimension(R.dimen.writing_landing_masking_ui_second_height);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SizeF landingUIPopupSize = new SizeF(width, height);
        BallonPopupContainer container = activity.balloonContainer;
        // With no balloon container, or an inflated root that is not a WritingViewLandingUILayout,
        // the method returns without a popup.
        ViewGroup view3 = container != null ? container.inflatePopupLayout(R.layout.ballon_writingview_landing_masking_second_ui, ViewMetrics.screenSize, true) : null;
        WritingViewLandingUILayout uILayout = ((view3 instanceof WritingViewLandingUILayout) ? (WritingViewLandingUILayout) view3 : null);
        if (uILayout == null) {
            return Unit.INSTANCE;
        }
        if (isStylusReady) {
            BallonPopupContainer container2 = activity.balloonContainer;
            if (container2 != null) {
                // The anchor rect is recorded on the activity just before the popup is shown, in
                // either style.
                activity.setPopupRect(erasorRect);
                container2.showStylusPopup(erasorRect, landingUIPopupSize, (ViewGroup)uILayout);
            }
        } else {
            BallonPopupContainer container3 = activity.balloonContainer;
            if (container3 != null) {
                activity.setPopupRect(erasorRect);
                container3.showPopup(erasorRect, (ViewGroup)uILayout, landingUIPopupSize, false);
            }
        }
        LandingMaskingSecondListener listener = new LandingMaskingSecondListener(this.callback);
        uILayout.setListener(listener);
        return Unit.INSTANCE;
    }
}
