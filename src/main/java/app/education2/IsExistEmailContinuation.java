/*
 * Saved state for a suspended email-existence check on EduClient. Public fields keep a context, a
 * Function2 callback, two Function1 callbacks, the last result and a label. invokeSuspend records
 * the value passed in and sets label's sign bit. It then re-enters checkRegisteredEmail2 with five
 * nulls and this object, and returns that method's value unchanged.
 */
package app.education2;

import android.content.Context;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;

@DebugMetadata(
   c = "com.belvirix.flexcilnote.derivedproduct.education.BelvirixEduClient",
   f = "BelvirixEduClient.kt",
   l = {349},
   m = "isExistEmail"
)
public final class IsExistEmailContinuation extends ContinuationImpl {
   public Context context;
   public Function2 callback;
   public Function1 onSuccess;
   public Function1 onError;
   public Object result;
   public int label;

   // Fixed at construction; it is the only field the constructor sets.
   public final EduClient client;

   public IsExistEmailContinuation(EduClient client, Continuation<? super IsExistEmailContinuation> continuation) {
      super((Continuation) continuation);
      this.client = client;
   }

   @Override
   public final Object invokeSuspend(@NotNull Object result) {
      this.result = result;
      // Marks the continuation as resumed.
      this.label |= Integer.MIN_VALUE;
      // isExistEmail is the client's checkRegisteredEmail2: context, email, two error callbacks and
      // the result callback, the fields this frame keeps.
      return this.client.checkRegisteredEmail2(null, null, null, null, null, this);
   }
}
