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
     * Returns the items selected in the given pages under the given selection mode.
     */
    ArrayList collectSelectedItems(int selectionMode, @NotNull ArrayList pageIndexes);

    void setCurrentTool(int toolMode);
}
