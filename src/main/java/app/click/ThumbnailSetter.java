/*
 * Coroutine body that puts an already loaded bitmap into an ImageView. create builds a fresh copy
 * bound to a new continuation, invoke creates that copy and runs its invokeSuspend right away, and
 * invokeSuspend rethrows any failure carried in its result before setting the image. It has no
 * suspension point, so a single step completes it and returns Unit. It changes a view, so it must
 * be run on the UI thread, as Android requires.
 */
package app.click;

import android.graphics.Bitmap;
import android.widget.ImageView;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;
import org.jetbrains.annotations.NotNull;


@DebugMetadata(c = "com.belvirix.flexcilnote.derivedproduct.dreammakers.ui.DMCCourseListItemAdapter$loadThumbnail$1$1$onResourceReady$1", f = "DMCCourseListItemAdapter.kt", l = {}, m = "invokeSuspend")
public final class ThumbnailSetter extends SuspendLambda implements Function2<Object, Object, Object> {
    public final ImageView imageView;
    public final Bitmap bitmap;

    public ThumbnailSetter(ImageView imageView, Bitmap bitmap, Continuation<? super ThumbnailSetter> continuation) {
        // The arity of 2 matches Function2: the scope and the continuation.
        super(2, (Continuation) continuation);
        this.imageView = imageView;
        this.bitmap = bitmap;
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object value, @NotNull Continuation<?> continuation) {
        return (Continuation<Unit>) (Continuation) new ThumbnailSetter(this.imageView, this.bitmap, (Continuation) continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // The scope is cast to CoroutineScope, so invoke throws ClassCastException if it is given
        // anything else.
        return ((ThumbnailSetter) (Object) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object result) {
        ResultKt.throwOnFailure(result);
        this.imageView.setImageBitmap(this.bitmap);
        return Unit.INSTANCE;
    }
}
