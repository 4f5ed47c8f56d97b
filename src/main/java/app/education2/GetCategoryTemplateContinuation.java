package app.education2;

import android.content.Context;

import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

@fl.e_2(
   c = "com.belvirix.flexcilnote.derivedproduct.education.BelvirixEduClient",
   f = "BelvirixEduClient.kt",
   l = {1094},
   m = "getCategoryTemplate"
)
public final class GetCategoryTemplateContinuation extends fl.c_2 {
   public Context context;
   public Function1 onSuccess;
   public Function1 onError;
   public Function1 onComplete;
   public Object result;
   public int label;

   public final EduClient client;

   public GetCategoryTemplateContinuation(EduClient client, dl.a_2<? super GetCategoryTemplateContinuation> continuation) {
      super((dl.a_2) continuation);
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
