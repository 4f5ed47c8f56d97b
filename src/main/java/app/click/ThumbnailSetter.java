package app.click;

import android.graphics.Bitmap;
import android.widget.ImageView;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;

import vl.h0_2;

@fl.e_2(c = "com.belvirix.flexcilnote.derivedproduct.dreammakers.ui.DMCCourseListItemAdapter$loadThumbnail$1$1$onResourceReady$1", f = "DMCCourseListItemAdapter.kt", l = {}, m = "invokeSuspend")
public final class ThumbnailSetter extends fl.i_2 implements Function2 {
    public final ImageView imageView;
    public final Bitmap bitmap;

    public ThumbnailSetter(ImageView imageView, Bitmap bitmap, dl.a_2<? super ThumbnailSetter> continuation) {
        super(2, (dl.a_2) continuation);
        this.imageView = imageView;
        this.bitmap = bitmap;
    }

    @Override
    @NotNull
    public final dl.a_2<Unit> create(Object value, @NotNull dl.a_2<?> continuation) {
        // Each run gets a fresh copy holding the same view and bitmap, so the captured state is
        // never changed.
        return (dl.a_2<Unit>) (dl.a_2) new ThumbnailSetter(this.imageView, this.bitmap, (dl.a_2) continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((ThumbnailSetter) create((h0_2) scope, (dl.a_2) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object result) {
        el.a_2 coroutineSingletons = el.a_2.COROUTINE_SUSPENDED;
        // Rethrows a failure carried in the result before the view is touched.
        zk.q_2.b(result);
        // Must run on the main thread, since it changes a view.
        this.imageView.setImageBitmap(this.bitmap);
        return Unit.INSTANCE;
    }
}
