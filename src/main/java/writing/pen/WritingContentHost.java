package writing.pen;

import android.view.View;

import com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView;
import com.belvirix.flexcilnote.writingView.writingContent.handwriting.lowlaterncy.LowLatencySurfaceView;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

/** Gives access to the views of the writing content. */
public interface WritingContentHost {
    LowLatencySurfaceView getLowLatencyView();

    @NotNull
    AnnotationPDFView getPdfView();

    View getToolbarView();

    View getOverlayView();

    /**
     * Returns the objects of page pageIndex that the lasso through samples (page units) selects.
     */
    ArrayList<annotation.TypedAnnotation> collectSelectedItems(int pageIndex, @NotNull ArrayList<android.graphics.PointF> samples);

    void setCurrentTool(int toolMode);
}
