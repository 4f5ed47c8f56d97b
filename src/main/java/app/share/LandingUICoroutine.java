/*
 * Shows the main landing balloon, anchored to a toolbar area chosen from the pen settings in
 * ConfigManager. With pen input enabled, the anchor is the floating tool container's pen list in
 * pen mode, or its tool list otherwise. With pen input off, the anchor is the writing toolbar
 * layout and the stylus popup style is not used. The popup is sized from dimension resources and
 * inflated through the activity's balloon container. Its close action runs the supplied callback
 * through LandingUIListener, and the body never suspends.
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
import com.belvirix.flexcilnote.writingView.toolbar.floating.FloatingToolContainer;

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

@DebugMetadata(c = "com.belvirix.flexcilnote.activities.WritingViewActivity$showLandingUI$1", f = "WritingViewActivity.kt", l = {}, m = "invokeSuspend")
public final class LandingUICoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final WritingViewActivity activity;
    public final Function0<Unit> callback;

    public LandingUICoroutine(WritingViewActivity activity, Function0<Unit> callback, Continuation<? super LandingUICoroutine> continuation) {
        super(2, (Continuation) continuation);
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    @NotNull
    public Continuation create(Object obj, @NotNull Continuation continuation) {
        // Builds a fresh instance for the new continuation with the same activity and callback;
        // the first argument is ignored.
        return (Continuation) new LandingUICoroutine(this.activity, this.callback, continuation);
    }

    @Override
    public Object invoke(Object scope, Object continuation) {
        return ((LandingUICoroutine) (Object)create((CoroutineScope)scope, (Continuation)continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public Object invokeSuspend(@NotNull Object $result) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // Rethrows a failed resumption result before any settings or views are read.
        ResultKt.throwOnFailure($result);
        // All three flags are read once, up front, so the anchor choice and the popup style come
        // from one reading of the settings.
        boolean isPenMode = ConfigManager.INSTANCE.isPenModeNow();
        boolean isStylusReady = ConfigManager.INSTANCE.isStylusReady();
        boolean isPenInputEnabled = ConfigManager.INSTANCE.isPenInputEnabledNow();
        WritingViewActivity activity = this.activity;
        Rect penRect;
        // Each branch leaves penRect null when the fragment, tool container or toolbar view is
        // missing, which ends the method without a popup.
        if (isPenInputEnabled) {
            if (isPenMode) {
                WritingFragment fragment = activity.writingFragment;
                if (fragment != null) {
                    FloatingToolContainer toolContainer = fragment.floatingToolContainer;
                    penRect = toolContainer != null ? toolContainer.getPenListVisibleGlobalRect() : null;
                } else {
                    penRect = null;
                }
            } else {
                WritingFragment fragment = activity.writingFragment;
                if (fragment != null) {
                    FloatingToolContainer toolContainer = fragment.floatingToolContainer;
                    penRect = toolContainer != null ? toolContainer.getToolListVisibleGlobalRect() : null;
                } else {
                    penRect = null;
                }
            }
        } else {
            WritingFragment fragment = activity.writingFragment;
            if (fragment != null) {
                // Unlike the pen-input branches, this rect is measured here from the toolbar view.
                // A missing toolbar discards the rect instead of keeping an empty one.
                penRect = new Rect();
                View toolbarView = fragment.getWritingToolbarLayout();
                if (toolbarView != null) {
                    toolbarView.getGlobalVisibleRect(penRect);
                } else {
                    penRect = null;
                }
            } else {
                penRect = null;
            }
            // Forcing false sends this case to the regular showPopup branch below, even on a
            // stylus-ready device.
            isStylusReady = false;
        }
        if (penRect == null) {
            return Unit.INSTANCE;
        }
        // These defaults apply if reading a dimension throws; if only the height lookup fails, the
        // width from resources is kept.
        float width = DrawingResources.defaultConfirmPopupSize.getWidth();
        float height = DrawingResources.defaultConfirmPopupSize.getHeight();
        try {
            width = activity.getResources().getDimension(R.dimen.writing_landing_ui_width);
            height = activity.getResources().getDimension(R.dimen.writing_landing_ui_height);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SizeF landingUIPopupSize = new SizeF(width, height);
        BallonPopupContainer container = activity.balloonContainer;
        // A missing container, or an inflated root of another type, returns early and shows
        // nothing.
        ViewGroup view = container != null ? container.inflatePopupLayout(R.layout.ballon_writingview_landing_ui, ViewMetrics.screenSize, true) : null;
        WritingViewLandingUILayout uILayout = ((view instanceof WritingViewLandingUILayout) ? (WritingViewLandingUILayout) view : null);
        if (uILayout == null) {
            return Unit.INSTANCE;
        }
        if (isStylusReady) {
            BallonPopupContainer container2 = activity.balloonContainer;
            if (container2 != null) {
                // The anchor rect is stored on the activity before the popup is shown, in both
                // branches.
                activity.setPopupRect(penRect);
                container2.showStylusPopup(penRect, landingUIPopupSize, (ViewGroup)uILayout);
            }
        } else {
            BallonPopupContainer container3 = activity.balloonContainer;
            if (container3 != null) {
                activity.setPopupRect(penRect);
                container3.showPopup(penRect, (ViewGroup)uILayout, landingUIPopupSize, false);
            }
        }
        // The listener is attached after the popup is shown and only forwards close clicks to the
        // callback.
        LandingUIListener listener = new LandingUIListener(this.callback);
        uILayout.setListener(listener);
        return Unit.INSTANCE;
    }
}
