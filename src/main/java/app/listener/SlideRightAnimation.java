package app.listener;

import android.view.View;
import android.view.ViewPropertyAnimator;

import com.belvirix.flexcilnote.ui.slideup.SlideUpContainerLayout;

import app.callbacks2.ProcessingResultListener;
import app.control.ViewMetrics;
import app.ui.callbacks.UiTaskRunnable;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import org.jetbrains.annotations.NotNull;

/**
 * Coroutine body that slides the content in from the right or out to the right.
 */
@DebugMetadata(
   c = "com.belvirix.flexcilnote.ui.slideup.SlideUpContainerLayout$slideRightAnimate$1",
   f = "SlideUpContainerLayout.kt",
   l = {},
   m = "invokeSuspend"
)
public final class SlideRightAnimation extends SuspendLambda implements Function2 {
   public final boolean visible;
   public final SlideUpContainerLayout layout;
   public final ProcessingResultListener listener;

   // Arity 2 matches Function2 of scope and continuation.
   public SlideRightAnimation(boolean visible, SlideUpContainerLayout layout, ProcessingResultListener listener, Continuation $completion) {
      super(2, $completion);
      this.visible = visible;
      this.layout = layout;
      this.listener = listener;
   }

   @Override
   public final Object invokeSuspend(@NotNull Object $result) {
      // Rethrows a failed result before any view is touched.
      ResultKt.throwOnFailure($result);
      ViewPropertyAnimator animator;
      float position;
      if (this.visible) {
         // Dimming starts before the slide in, so the background fades with the content.
         SlideStatusListener statusListener = this.layout.slideUpStatusListener;
         if (statusListener != null) {
            statusListener.onDimmed();
         }

         View container = this.layout.contentContainer;
         if (container != null) {
            // Placing the container one screen width to the right keeps it off screen before it
            // becomes visible.
            position = ViewMetrics.screenSize.getWidth();
            container.setX(position);
         }

         container = this.layout.contentContainer;
         if (container != null) {
            // Y is reset in case an earlier vertical slide moved it.
            container.setY(0.0F);
         }

         // The layout is made visible only after the container is placed off screen, which avoids
         // a flash at its final spot.
         this.layout.setVisibility(View.VISIBLE);
         container = this.layout.contentContainer;
         if (container != null) {
            animator = container.animate();
            if (animator != null) {
               animator = animator.x(0.0F);
               if (animator != null) {
                  // The slide in takes 300 ms and the slide out 250 ms.
                  ViewPropertyAnimator timed = animator.setDuration(300L);
                  if (timed != null) {
                     // The end action gets the layout.
                     ViewPropertyAnimator withEnd = timed.withEndAction(new UiTaskRunnable(8, layout));
                     if (withEnd != null) {
                        // The animator goes through this helper before start, and a null result
                        // skips start.
                        ViewPropertyAnimator started = androidx.activity.i_2.c(withEnd);
                        if (started != null) {
                           started.start();
                        }
                     }
                  }
               }
            }
         }
      } else {
         // onSlideStart lets listeners begin fading the dim out as the slide out begins.
         SlideStatusListener statusListener = this.layout.slideUpStatusListener;
         if (statusListener != null) {
            statusListener.onSlideStart();
         }

         // The target is the layout width, not the screen width as used on entry.
         position = (float)this.layout.getWidth();
         View container = this.layout.contentContainer;
         if (container != null) {
            animator = container.animate();
            if (animator != null) {
               animator = animator.x(position);
               if (animator != null) {
                  ViewPropertyAnimator timed = animator.setDuration(250L);
                  if (timed != null) {
                     // The end action receives both the layout and the caller's listener.
                     ViewPropertyAnimator withEnd = timed.withEndAction(new androidx.appcompat.app.i_2(layout, 17, listener));
                     if (withEnd != null) {
                        animator = androidx.activity.i_2.c(withEnd);
                        if (animator != null) {
                           animator.start();
                        }
                     }
                  }
               }
            }
         }
      }

      // Animations start without suspending, so this returns at once.
      return Unit.INSTANCE;
   }

   @Override
   @NotNull
   public final Continuation<Unit> create(Object value, @NotNull Continuation<?> completion) {
      // Makes a fresh instance per run with the same captured values.
      return (Continuation<Unit>) (Continuation) new SlideRightAnimation(visible, layout, listener, completion);
   }

   @Override
   public final Object invoke(Object scope, Object continuation) {
      return ((SlideRightAnimation) (Object) this.create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
   }
}
