package com.belvirix.flexcilnote.ui.slideup;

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

@DebugMetadata(c = "com.belvirix.flexcilnote.ui.slideup.SettingLayout$onFinishInflate$2$onSconnAccountChangedPassword$1$onChangedPassword$1$1$1", f = "SettingLayout.kt", l = {}, m = "invokeSuspend")
public final class SettingLayoutPasswordChangedContinuation extends SuspendLambda implements Function2 {
   public final Function0<Unit> callback;
   public final SettingLayout layout;

   public SettingLayoutPasswordChangedContinuation(Function0<Unit> callback, SettingLayout layout, Continuation<? super SettingLayoutPasswordChangedContinuation> continuation) {
      super(2, (Continuation)continuation);
      this.callback = callback;
      this.layout = layout;
   }

   @Override
   @NotNull
   public final Continuation<Unit> create(Object value, @NotNull Continuation<?> completion) {
      return (Continuation<Unit>)(Continuation)new SettingLayoutPasswordChangedContinuation(this.callback, this.layout, (Continuation)completion);
   }

   @Override
   public final Object invoke(Object scope, Object completion) {
      return ((SettingLayoutPasswordChangedContinuation)(Object)this.create((CoroutineScope)scope, (Continuation)completion)).invokeSuspend(Unit.INSTANCE);
   }

   @Override
   public final Object invokeSuspend(@NotNull Object result) {
      CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
      // A failed resumption throws here, so neither the callback nor the listener runs.
      ResultKt.throwOnFailure(result);
      this.callback.invoke();
      SettingLayout.AccountActionListener listener = this.layout.accountActionListener;
      // The listener may be unset; then only the callback runs.
      if (listener != null) {
         listener.onChangePasswordRequested();
      }

      return Unit.INSTANCE;
   }
}
