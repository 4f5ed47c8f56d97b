/*
 * Saved state for a suspended getCategoryTemplate call on EduClient. Public fields hold a context,
 * three Function1 callbacks, the last result and the label. This class sets only client, result
 * and label. On resume, invokeSuspend stores the result, sets label's sign bit and calls
 * getCategoryTemplate again with null for all four arguments and this object as the continuation.
 * It returns whatever that call returns.
 */
package app.education2;

import android.content.Context;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

@DebugMetadata(
   c = "com.belvirix.flexcilnote.derivedproduct.education.BelvirixEduClient",
   f = "BelvirixEduClient.kt",
   l = {1094},
   m = "getCategoryTemplate"
)
public final class GetCategoryTemplateContinuation extends ContinuationImpl {
   public Context context;
   public Function1 onSuccess;
   public Function1 onError;
   public Function1 onComplete;
   // Holds whatever the last resume passed in, a value or a failure.
   public Object result;
   public int label;

   public final EduClient client;

   public GetCategoryTemplateContinuation(EduClient client, Continuation<? super GetCategoryTemplateContinuation> continuation) {
      super((Continuation) continuation);
      this.client = client;
   }

   @Override
   public final Object invokeSuspend(@NotNull Object result) {
      this.result = result;
      // Marks the continuation as resumed.
      this.label |= Integer.MIN_VALUE;
      return this.client.getCategoryTemplate(null, null, null, null, this);
   }
}
