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

@DebugMetadata(c = "com.belvirix.flexcilnote.ui.slideup.SettingCompactContainer$onFinishInflate$1$onSconnAccountChangedPassword$1$onChangedPassword$1$1$1", f = "SettingCompactContainer.kt", l = {}, m = "invokeSuspend")
public final class CompactContainerPasswordChangedContinuation extends SuspendLambda implements Function2 {
   public final Function0<Unit> callback;
   public final SettingCompactContainer container;

   public CompactContainerPasswordChangedContinuation(Function0<Unit> callback, SettingCompactContainer container, Continuation<? super CompactContainerPasswordChangedContinuation> continuation) {
      super(2, (Continuation)continuation);
      this.callback = callback;
      this.container = container;
   }

   @Override
   @NotNull
   public final Continuation<Unit> create(Object value, @NotNull Continuation<?> completion) {
      // Each start gets a fresh instance that carries the same callback and container; the value
      // argument is ignored.
      return (Continuation<Unit>)(Continuation)new CompactContainerPasswordChangedContinuation(this.callback, this.container, (Continuation)completion);
   }

   @Override
   public final Object invoke(Object scope, Object completion) {
      return ((CompactContainerPasswordChangedContinuation)(Object)this.create((CoroutineScope)scope, (Continuation)completion)).invokeSuspend(Unit.INSTANCE);
   }

   @Override
   public final Object invokeSuspend(@NotNull Object result) {
      CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
      // Rethrows if the coroutine was resumed with a failure, so neither the callback nor the
      // listener runs then.
      ResultKt.throwOnFailure(result);
      // The callback runs before the listener, so whatever it changes is done by the time a
      // password change is requested.
      this.callback.invoke();
      SettingLayout.AccountActionListener listener = this.container.accountActionListener;
      // The listener field may be unset; then only the callback runs.
      if (listener != null) {
         listener.onChangePasswordRequested();
      }

      return Unit.INSTANCE;
   }
}
