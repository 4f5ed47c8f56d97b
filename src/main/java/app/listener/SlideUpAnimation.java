package app.listener;

import android.view.View;
import android.view.ViewPropertyAnimator;

import com.belvirix.flexcilnote.ui.slideup.SlideUpContainerLayout;

import app.callbacks2.ProcessingResultListener;
import app.control.ViewMetrics;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import org.jetbrains.annotations.NotNull;

/**
 * Coroutine body that slides the content up from the bottom or back down.
 */
@DebugMetadata(
   c = "com.belvirix.flexcilnote.ui.slideup.SlideUpContainerLayout$slideUpAnimate$1",
   f = "SlideUpContainerLayout.kt",
   l = {},
   m = "invokeSuspend"
)
public final class SlideUpAnimation extends SuspendLambda implements Function2 {
   public final boolean visible;
   public final SlideUpContainerLayout layout;
   public final ProcessingResultListener listener;

   public SlideUpAnimation(boolean visible, SlideUpContainerLayout layout, ProcessingResultListener listener, Continuation $completion) {
      super(2, $completion);
      this.visible = visible;
      this.layout = layout;
      this.listener = listener;
   }

   @Override
   public final Object invokeSuspend(@NotNull Object $result) {
      ResultKt.throwOnFailure($result);
      ViewPropertyAnimator animator;
      float position;
      if (this.visible) {
         // Dimming is requested before the content moves in.
         SlideStatusListener statusListener = this.layout.slideUpStatusListener;
         if (statusListener != null) {
            statusListener.onDimmed();
         }

         View container = this.layout.contentContainer;
         if (container != null) {
            // X is reset in case an earlier horizontal slide moved it.
            container.setX(0.0F);
         }

         container = this.layout.contentContainer;
         if (container != null) {
            position = ViewMetrics.screenSize.getHeight();
            // Starting one screen height below keeps the content off screen until it animates to y
            // 0.
            container.setY(position);
         }

         // Visible only after the content is placed off screen.
         this.layout.setVisibility(View.VISIBLE);
         container = this.layout.contentContainer;
         if (container != null) {
            animator = container.animate();
            if (animator != null) {
               animator = animator.y(0.0F);
               if (animator != null) {
                  // 300 ms in; the exit takes 250 ms.
                  ViewPropertyAnimator timed = animator.setDuration(300L);
                  if (timed != null) {
                     animator = timed.withEndAction(new androidx.appcompat.widget.a1_2(28, layout));
                     if (animator != null) {
                        ViewPropertyAnimator started = androidx.activity.i_2.c(animator);
                        if (started != null) {
                           started.start();
                        }
                     }
                  }
               }
            }
         }
      } else {
         // Listeners get onSlideStart as the exit begins.
         SlideStatusListener statusListener = this.layout.slideUpStatusListener;
         if (statusListener != null) {
            statusListener.onSlideStart();
         }

         // The exit target is the layout height, not the screen height used on entry.
         float height = (float)this.layout.getHeight();
         View container = this.layout.contentContainer;
         if (container != null) {
            animator = container.animate();
            if (animator != null) {
               animator = animator.y(height);
               if (animator != null) {
                  ViewPropertyAnimator timed = animator.setDuration(250L);
                  if (timed != null) {
                     // The end action receives the layout and the caller's listener.
                     animator = timed.withEndAction(new androidx.fragment.app.p0_2(layout, 21, listener));
                     if (animator != null) {
                        animator = androidx.activity.i_2.c(animator);
                        if (animator != null) {
                           animator.start();
                        }
                     }
                  }
               }
            }
         }
      }

      // Starts the animations without suspending.
      return Unit.INSTANCE;
   }

   @Override
   @NotNull
   public final Continuation<Unit> create(Object value, @NotNull Continuation<?> completion) {
      return (Continuation<Unit>) (Continuation) new SlideUpAnimation(visible, layout, listener, completion);
   }

   @Override
   public final Object invoke(Object scope, Object continuation) {
      return ((SlideUpAnimation) (Object) this.create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
   }
}
