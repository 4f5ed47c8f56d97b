package com.belvirix.flexcilnote.ui.slideup;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import org.jetbrains.annotations.NotNull;

@DebugMetadata(c = "com.belvirix.flexcilnote.ui.slideup.SettingCompactContainer$onFinishInflate$1$onSconnAccountChangedPassword$1$onChangedPassword$1$2$1", f = "SettingCompactContainer.kt", l = {}, m = "invokeSuspend")
public final class CompactContainerPasswordMessageContinuation extends SuspendLambda implements Function2 {
   public final Function2<String, Integer, Unit> callback;
   public final int number;
   public final String password;

   public CompactContainerPasswordMessageContinuation(Function2<? super String, ? super Integer, Unit> callback, String password, int number, Continuation<? super CompactContainerPasswordMessageContinuation> continuation) {
      super(2, (Continuation)continuation);
      this.callback = (Function2<String, Integer, Unit>)callback;
      this.password = password;
      this.number = number;
   }

   @Override
   @NotNull
   public final Continuation<Unit> create(Object value, @NotNull Continuation<?> completion) {
      // Copies the callback, password and number into a new instance for each start; the value
      // argument is ignored.
      return (Continuation<Unit>)(Continuation)new CompactContainerPasswordMessageContinuation(this.callback, this.password, this.number, (Continuation)completion);
   }

   @Override
   public final Object invoke(Object scope, Object completion) {
      return ((CompactContainerPasswordMessageContinuation)(Object)this.create((CoroutineScope)scope, (Continuation)completion)).invokeSuspend(Unit.INSTANCE);
   }

   @Override
   public final Object invokeSuspend(@NotNull Object result) {
      CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
      // A failed resumption throws here, before the callback sees any value.
      ResultKt.throwOnFailure(result);
      // The number is boxed because the callback's second parameter is an Integer.
      Integer boxedNumber = this.number;
      this.callback.invoke(this.password, boxedNumber);
      return Unit.INSTANCE;
   }
}
