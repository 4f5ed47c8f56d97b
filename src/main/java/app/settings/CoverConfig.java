/*
 * Eraser settings stored as JSON by Gson at the eraser config path, each under its SerializedName
 * key. Every setter updates its field and then rewrites the whole file through save, so changing
 * three flags writes the file three times.
 */
package app.settings;

import com.google.gson.Gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import geometry.FileStorage;

import app.drawing.model.StoragePaths;

import java.io.File;
import java.io.Writer;

public final class CoverConfig {
    /**
     * Starts false and has no accessor here, yet save still writes it.
     */
    @Expose
    @SerializedName("spliterasercorrection")
    private boolean splitEraserCorrection;

    /**
     * The JSON keys, not the Java names, mark each flag in the file, so renaming a field leaves
     * the file format unchanged while changing a key changes it.
     */
    @Expose
    @SerializedName("erasePen")
    private boolean erasePen = true;

    @Expose
    @SerializedName("eraseHighlighter")
    private boolean eraseHighlighter = true;

    @Expose
    @SerializedName("eraseMaskingPen")
    private boolean eraseMaskingPen = true;

    @Expose
    @SerializedName("spliteraser")
    private boolean splitEraser = true;

    @Expose
    @SerializedName("eraseShape")
    private boolean eraseShape = true;

    public final boolean getEraseHighlighter() {
        return eraseHighlighter;
    }

    public final boolean getEraseMaskingPen() {
        return eraseMaskingPen;
    }

    public final boolean getErasePen() {
        return erasePen;
    }

    public final boolean getEraseShape() {
        return eraseShape;
    }

    public final boolean getSplitEraser() {
        return splitEraser;
    }

    public final void save() {
        File file = new File(StoragePaths.getPlatformSettingPath());
        // The settings directory is created when absent, before the writer is opened.
        if (!file.exists()) file.mkdirs();
        String filePath = StoragePaths.getEraserConfigPath();
        Gson gson = new Gson();
        Writer writer = FileStorage.BitmapDecoder.openWriter(FileStorage.helper, filePath);
        try {
            gson.toJson(this, writer);
            writer.flush();
        } catch (Exception e) {
            // Write failures are only printed, so setters never see them and the value in memory
            // stays changed.
            e.printStackTrace();
        } finally {
            try {
                // Closing in finally releases the writer whether or not serialization succeeded.
                writer.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void setEraseHighlighter(boolean eraseHighlighter) {
        this.eraseHighlighter = eraseHighlighter;
        save();
    }

    public final void setEraseMaskingPen(boolean eraseMaskingPen) {
        this.eraseMaskingPen = eraseMaskingPen;
        save();
    }

    public final void setErasePen(boolean erasePen) {
        this.erasePen = erasePen;
        save();
    }

    public final void setEraseShape(boolean eraseShape) {
        this.eraseShape = eraseShape;
        save();
    }

    /** Partial (split) erasing on or off, as the eraser panel's stroke/partial buttons set it. */
    public final void setEnabled(boolean enabled) {
        setSplitEraser(enabled);
    }

    public final void setSplitEraser(boolean splitEraser) {
        this.splitEraser = splitEraser;
        save();
    }
}
