package app.settings;

import android.graphics.Color;

import com.google.gson.Gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import geometry.FileStorage;

import app.drawing.model.StoragePaths;

import java.io.File;
import java.io.Writer;

public final class DocumentConfig {
    @Expose
    @SerializedName("selectingLaserLinePointer")
    private boolean selectingLaserLinePointer = true;

    @Expose
    @SerializedName("selectingLaserColor")
    private int selectingLaserColor = Color.argb(255, 225, 13, 0);

    public final boolean getSelectingLaserLinePointer() {
        return selectingLaserLinePointer;
    }

    /** The laser leaves a glowing line trail when the line pointer is chosen, as the drawing surface asks it. */
    public final boolean isGlowEnabled() {
        return selectingLaserLinePointer;
    }

    /** The laser's colour, as the drawing surface reads it. */
    public final int laserColor() {
        return selectingLaserColor;
    }

    public final int getSelectingLaserColor() {
        return selectingLaserColor;
    }

    /**
     * Writes both fields as JSON to the laser config path; write exceptions are printed, not
     * thrown.
     */
    public final void save() {
        File file = new File(StoragePaths.getPlatformSettingPath());
        if (!file.exists()) file.mkdirs();
        String filePath = StoragePaths.getLaserConfigPath();
        Gson gson = new Gson();
        Writer writer = FileStorage.BitmapDecoder.openWriter(FileStorage.helper, filePath);
        try (Writer out = writer) {
            gson.toJson(this, writer);
            writer.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike CoverConfig, setters only change memory; call save() to persist.
     */
    public final void setSelectingLaserColor(int selectingLaserColor) {
        this.selectingLaserColor = selectingLaserColor;
    }

    public final void setSelectingLaserLinePointer(boolean selectingLaserLinePointer) {
        this.selectingLaserLinePointer = selectingLaserLinePointer;
    }

    /**
     * The editor's view was cleared for another document: choices changed in memory but not
     * saved are dropped, and the laser goes back to its stored settings (the defaults when none
     * are stored), as ConfigManager reads them at start.
     */
    public final void resetForDocumentChange() {
        DocumentConfig stored = new DocumentConfig();
        File file = new File(StoragePaths.getLaserConfigPath());
        if (file.isFile()) {
            try (java.io.FileReader reader = new java.io.FileReader(file)) {
                DocumentConfig read = new Gson().fromJson(reader, DocumentConfig.class);
                if (read != null) stored = read;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.selectingLaserLinePointer = stored.selectingLaserLinePointer;
        this.selectingLaserColor = stored.selectingLaserColor;
    }

    /** Whether the laser draws a line (rather than a dot): the line-pointer setting. */
    public final boolean isLaserLineEnabled() {
        return selectingLaserLinePointer;
    }
}
