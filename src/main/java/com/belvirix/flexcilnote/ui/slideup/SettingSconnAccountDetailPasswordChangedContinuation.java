package com.belvirix.flexcilnote.ui.slideup;

import android.view.View;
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

@DebugMetadata(
   c = "com.belvirix.flexcilnote.ui.slideup.SettingSconnAccountDetailLayout$onFinishInflate$3$1$onChangedPassword$1$1$1",
   f = "SettingSconnAccountDetailLayout.kt",
   l = {},
   m = "invokeSuspend"
)
public final class SettingSconnAccountDetailPasswordChangedContinuation extends SuspendLambda implements Function2 {
   public final SettingSconnAccountDetailLayout layout;
   public final Function0<Unit> callback;

   public SettingSconnAccountDetailPasswordChangedContinuation(
      SettingSconnAccountDetailLayout layout, Function0<Unit> callback, Continuation<? super SettingSconnAccountDetailPasswordChangedContinuation> continuation
   ) {
      super(2, (Continuation)continuation);
      this.layout = layout;
      this.callback = callback;
   }

   @Override
   @NotNull
   public final Continuation<Unit> create(Object value, @NotNull Continuation<?> completion) {
      return (Continuation<Unit>)(Continuation)new SettingSconnAccountDetailPasswordChangedContinuation(this.layout, this.callback, (Continuation)completion);
   }

   @Override
   public final Object invoke(Object scope, Object completion) {
      return ((SettingSconnAccountDetailPasswordChangedContinuation)(Object)this.create((CoroutineScope)scope, (Continuation)completion)).invokeSuspend(Unit.INSTANCE);
   }

   @Override
   public final Object invokeSuspend(@NotNull Object result) {
      CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
      // A failed resumption throws here, so the loading view stays visible and the callback is
      // skipped.
      ResultKt.throwOnFailure(result);
      View loading = this.layout.loadingView;
      // The loading view may be absent; the callback still runs.
      if (loading != null) {
         // 8 is View.GONE; the loading view is hidden first, so the callback never sees it
         // showing.
         loading.setVisibility(8);
      }

      this.callback.invoke();
      return Unit.INSTANCE;
   }
}
