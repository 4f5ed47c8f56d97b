/*
 * Lasso selection filters, one flag per item type, all true by default and stored as JSON by Gson
 * at the lasso config path. Each flag has a get form and an is form that read the same field.
 * Setters change only memory, so save must be called afterwards to persist them. The static
 * isGestureMode reads the ConfigManager singleton, not any instance of this class.
 */
package app.settings;

import com.google.gson.Gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import geometry.FileStorage;

import app.drawing.model.StoragePaths;

import java.io.File;
import java.io.Writer;

public final class GestureConfig {
    /** Whether the editor is in gesture (finger) input mode, as the tool lists filter by it. */
    public static boolean isGestureMode() {
        return ConfigManager.INSTANCE.isGestureMode();
    }

    /**
     * Every flag defaults to true, so a new instance selects every item type.
     */
    @Expose
    @SerializedName("enableSelectingPen")
    private boolean enableSelectingPen = true;

    @Expose
    @SerializedName("enableSelectingHighlighter")
    private boolean enableSelectingHighlighter = true;

    @Expose
    @SerializedName("enableSelectingImage")
    private boolean enableSelectingImage = true;

    @Expose
    @SerializedName("enableSelectingTextBox")
    private boolean enableSelectingTextBox = true;

    @Expose
    @SerializedName("enableSelectingMaskingPen")
    private boolean enableSelectingMaskingPen = true;

    /**
     * Two keys use Selection rather than Selecting; the getters keep that spelling, and the is
     * forms hide it.
     */
    @Expose
    @SerializedName("enableSelectionStickynote")
    private boolean enableSelectionStickynote = true;

    @Expose
    @SerializedName("enableSelectionShape")
    private boolean enableSelectionShape = true;

    public final boolean getEnableSelectingHighlighter() {
        return enableSelectingHighlighter;
    }

    public final boolean getEnableSelectingImage() {
        return enableSelectingImage;
    }

    public final boolean getEnableSelectingMaskingPen() {
        return enableSelectingMaskingPen;
    }

    public final boolean getEnableSelectingPen() {
        return enableSelectingPen;
    }

    public final boolean getEnableSelectingTextBox() {
        return enableSelectingTextBox;
    }

    public final boolean getEnableSelectionShape() {
        return enableSelectionShape;
    }

    // The forms the lasso settings panel reads the flags under.
    public final boolean isPenEnabled() {
        return enableSelectingPen;
    }

    public final boolean isHighlightEnabled() {
        return enableSelectingHighlighter;
    }

    public final boolean isImageEnabled() {
        return enableSelectingImage;
    }

    public final boolean isTextEnabled() {
        return enableSelectingTextBox;
    }

    public final boolean isMaskingEnabled() {
        return enableSelectingMaskingPen;
    }

    public final boolean isStickyNoteEnabled() {
        return enableSelectionStickynote;
    }

    public final boolean isShapeEnabled() {
        return enableSelectionShape;
    }

    public final boolean getEnableSelectionStickynote() {
        return enableSelectionStickynote;
    }

    /**
     * Writes all seven flags under their JSON keys, creating the settings directory first when it
     * is absent.
     */
    public final void save() {
        File file = new File(StoragePaths.getPlatformSettingPath());
        if (!file.exists()) file.mkdirs();
        String filePath = StoragePaths.getLassoConfigPath();
        Gson gson = new Gson();
        Writer writer = FileStorage.BitmapDecoder.openWriter(FileStorage.helper, filePath);
        try {
            gson.toJson(this, writer);
            writer.flush();
        } catch (Exception e) {
            // Write errors are printed and swallowed, while close errors below are ignored
            // silently; either way the caller gets no signal.
            e.printStackTrace();
        } finally {
            try {
                writer.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * There is no save here: a change lives only in memory until save runs, so one save can record
     * several changes.
     */
    public final void setEnableSelectingHighlighter(boolean enableSelectingHighlighter) {
        this.enableSelectingHighlighter = enableSelectingHighlighter;
    }

    public final void setEnableSelectingImage(boolean enableSelectingImage) {
        this.enableSelectingImage = enableSelectingImage;
    }

    public final void setEnableSelectingMaskingPen(boolean enableSelectingMaskingPen) {
        this.enableSelectingMaskingPen = enableSelectingMaskingPen;
    }

    public final void setEnableSelectingPen(boolean enableSelectingPen) {
        this.enableSelectingPen = enableSelectingPen;
    }

    public final void setEnableSelectionShape(boolean enableSelectionShape) {
        this.enableSelectionShape = enableSelectionShape;
    }

    public final void setEnableSelectionStickynote(boolean enableSelectionStickynote) {
        this.enableSelectionStickynote = enableSelectionStickynote;
    }

    public final void setEnableSelectingTextBox(boolean enableSelectingTextBox) {
        this.enableSelectingTextBox = enableSelectingTextBox;
    }
}
