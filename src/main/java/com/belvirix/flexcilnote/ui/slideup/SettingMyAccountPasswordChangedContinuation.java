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

@DebugMetadata(c = "com.belvirix.flexcilnote.ui.slideup.SettingMyAccountLayout$onFinishInflate$4$1$onChangedPassword$1$1$1", f = "SettingMyAccountLayout.kt", l = {}, m = "invokeSuspend")
public final class SettingMyAccountPasswordChangedContinuation extends SuspendLambda implements Function2 {
   public final SettingMyAccountLayout layout;
   public final Function0<Unit> callback;

   public SettingMyAccountPasswordChangedContinuation(SettingMyAccountLayout layout, Function0<Unit> callback, Continuation<? super SettingMyAccountPasswordChangedContinuation> continuation) {
      super(2, (Continuation)continuation);
      this.layout = layout;
      this.callback = callback;
   }

   @Override
   @NotNull
   public final Continuation<Unit> create(Object value, @NotNull Continuation<?> completion) {
      return (Continuation<Unit>)(Continuation)new SettingMyAccountPasswordChangedContinuation(this.layout, this.callback, (Continuation)completion);
   }

   @Override
   public final Object invoke(Object scope, Object completion) {
      return ((SettingMyAccountPasswordChangedContinuation)(Object)this.create((CoroutineScope)scope, (Continuation)completion)).invokeSuspend(Unit.INSTANCE);
   }

   @Override
   public final Object invokeSuspend(@NotNull Object result) {
      CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
      // A failed resumption throws here, so the progress view stays visible.
      ResultKt.throwOnFailure(result);
      View progressView = this.layout.loadingProgress;
      // The progress view may be absent; the callback still runs.
      if (progressView != null) {
         // 8 is View.GONE; the progress is hidden before the callback runs, so the callback never
         // sees it showing.
         progressView.setVisibility(8);
      }

      this.callback.invoke();
      return Unit.INSTANCE;
   }
}
