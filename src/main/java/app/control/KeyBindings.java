/*
 * Static shortcut table and its lookup: the class initializer fills shortcuts once, in order, with
 * ShortCutKeyInfo entries pairing an Android key code and three modifier flags with a KeyAction.
 * findAction scans that list for the first entry whose key code and alt, shift and ctrl states all
 * match the event. Several actions have more than one binding, and one key code is reused under
 * different flag sets, so only the full combination identifies an action.
 */
package app.control;

import android.view.KeyEvent;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public final class KeyBindings {

    /**
     * Public and mutable: entries added later are searched after the built-in ones, and since the
     * first match wins, an added entry reusing a key and flag set already listed is never
     * returned.
     */
    @NotNull
    public static final ArrayList shortcuts = new ArrayList();

    static {
        shortcuts.clear();
        // The int arguments are Android KeyEvent key codes, e.g. 19 to 22 are the D-pad keys and 8
        // to 16 the digits 1 to 9; the three booleans are the modifier flags findAction compares.
        shortcuts.add(new ShortCutKeyInfo(false, false, true, 68, KeyAction.PENMODE_CHANGE));
        shortcuts.add(new ShortCutKeyInfo(false, true, false, 61, KeyAction.SHOWMENU_STATUS));
        // Key 21 shows how flags separate actions: with no flags it is MOVE_LEFT, with the third
        // flag PREV_PAGE, with the second MOVE_LEFT_POPUP, and with the second and third
        // PREV_PAGE_POPUP.
        shortcuts.add(new ShortCutKeyInfo(false, false, false, 21, KeyAction.MOVE_LEFT));
        shortcuts.add(new ShortCutKeyInfo(false, false, false, 22, KeyAction.MOVE_RIGHT));
        shortcuts.add(new ShortCutKeyInfo(false, false, false, 19, KeyAction.MOVE_TOP));
        shortcuts.add(new ShortCutKeyInfo(false, false, false, 20, KeyAction.MOVE_BOTTOM));
        // Each page direction has two bindings: keys 21 and 19 both give PREV_PAGE, keys 22 and 20
        // both give NEXT_PAGE.
        shortcuts.add(new ShortCutKeyInfo(false, false, true, 21, KeyAction.PREV_PAGE));
        shortcuts.add(new ShortCutKeyInfo(false, false, true, 22, KeyAction.NEXT_PAGE));
        shortcuts.add(new ShortCutKeyInfo(false, false, true, 19, KeyAction.PREV_PAGE));
        shortcuts.add(new ShortCutKeyInfo(false, false, true, 20, KeyAction.NEXT_PAGE));
        shortcuts.add(new ShortCutKeyInfo(true, false, false, 70, KeyAction.ZOOM_IN));
        shortcuts.add(new ShortCutKeyInfo(true, false, false, 69, KeyAction.ZOOM_OUT));
        shortcuts.add(new ShortCutKeyInfo(true, false, false, 43, KeyAction.TO_FILEMANAGER));
        shortcuts.add(new ShortCutKeyInfo(true, false, false, 41, KeyAction.TO_PAGEMANAGER));
        shortcuts.add(new ShortCutKeyInfo(false, false, true, 61, KeyAction.DOCTAB_NEXT));
        shortcuts.add(new ShortCutKeyInfo(false, true, true, 61, KeyAction.DOCTAB_PREV));
        shortcuts.add(new ShortCutKeyInfo(true, false, false, 51, KeyAction.DOCTAB_CLOSE));
        shortcuts.add(new ShortCutKeyInfo(true, false, true, 47, KeyAction.SIDEMENU_TOGGLE));
        shortcuts.add(new ShortCutKeyInfo(true, false, true, 44, KeyAction.SIDEMENU_PAGENAV));
        shortcuts.add(new ShortCutKeyInfo(true, false, true, 43, KeyAction.SIDEMENU_OUTLINE));
        shortcuts.add(new ShortCutKeyInfo(true, false, true, 30, KeyAction.SIDEMENU_BOOKMARK));
        shortcuts.add(new ShortCutKeyInfo(true, false, true, 29, KeyAction.SIDEMENU_ANNOT));
        shortcuts.add(new ShortCutKeyInfo(true, true, false, 19, KeyAction.SHOW_POPUPNOTE));
        shortcuts.add(new ShortCutKeyInfo(true, true, false, 20, KeyAction.HIDE_POPUPNOTE));
        shortcuts.add(new ShortCutKeyInfo(false, true, false, 21, KeyAction.MOVE_LEFT_POPUP));
        shortcuts.add(new ShortCutKeyInfo(false, true, false, 22, KeyAction.MOVE_RIGHT_POPUP));
        shortcuts.add(new ShortCutKeyInfo(false, true, false, 19, KeyAction.MOVE_TOP_POPUP));
        shortcuts.add(new ShortCutKeyInfo(false, true, false, 20, KeyAction.MOVE_BOTTOM_POPUP));
        shortcuts.add(new ShortCutKeyInfo(false, true, true, 21, KeyAction.PREV_PAGE_POPUP));
        shortcuts.add(new ShortCutKeyInfo(false, true, true, 22, KeyAction.NEXT_PAGE_POPUP));
        shortcuts.add(new ShortCutKeyInfo(false, true, true, 19, KeyAction.PREV_PAGE_POPUP));
        shortcuts.add(new ShortCutKeyInfo(false, true, true, 20, KeyAction.NEXT_PAGE_POPUP));
        shortcuts.add(new ShortCutKeyInfo(true, true, false, 41, KeyAction.TO_PAGEMANAGER_POPUP));
        shortcuts.add(new ShortCutKeyInfo(true, true, false, 70, KeyAction.ZOOM_IN_POPUP));
        shortcuts.add(new ShortCutKeyInfo(true, true, false, 69, KeyAction.ZOOM_OUT_POPUP));
        // SEARCH is bound twice, once under the first flag and once to key 84 with no flags.
        shortcuts.add(new ShortCutKeyInfo(true, false, false, 34, KeyAction.SEARCH));
        shortcuts.add(new ShortCutKeyInfo(false, false, false, 84, KeyAction.SEARCH));
        shortcuts.add(new ShortCutKeyInfo(true, false, false, 48, KeyAction.TEXTBOX));
        shortcuts.add(new ShortCutKeyInfo(true, false, false, 44, KeyAction.CAMERA));
        shortcuts.add(new ShortCutKeyInfo(true, false, false, 37, KeyAction.GALLERY));
        shortcuts.add(new ShortCutKeyInfo(true, false, false, 40, KeyAction.LASSO));
        // The tab shortcuts use consecutive key codes, so TAB_INDEX_n sits at code n + 7:
        // TAB_INDEX_1 at 8, TAB_INDEX_9 at 16.
        shortcuts.add(new ShortCutKeyInfo(true, false, false, 8, KeyAction.TAB_INDEX_1));
        shortcuts.add(new ShortCutKeyInfo(true, false, false, 9, KeyAction.TAB_INDEX_2));
        shortcuts.add(new ShortCutKeyInfo(true, false, false, 10, KeyAction.TAB_INDEX_3));
        shortcuts.add(new ShortCutKeyInfo(true, false, false, 11, KeyAction.TAB_INDEX_4));
        shortcuts.add(new ShortCutKeyInfo(true, false, false, 12, KeyAction.TAB_INDEX_5));
        shortcuts.add(new ShortCutKeyInfo(true, false, false, 13, KeyAction.TAB_INDEX_6));
        shortcuts.add(new ShortCutKeyInfo(true, false, false, 14, KeyAction.TAB_INDEX_7));
        shortcuts.add(new ShortCutKeyInfo(true, false, false, 15, KeyAction.TAB_INDEX_8));
        shortcuts.add(new ShortCutKeyInfo(true, false, false, 16, KeyAction.TAB_INDEX_9));
    }

    /** Returns the action bound to the key code and modifier state of the event, or null. */
    public static KeyAction findAction(int keyCode, KeyEvent event) {
        // A null event yields no action, since its modifier state cannot be read.
        if (event == null) {
            return null;
        }
        for (ShortCutKeyInfo info : (ArrayList<ShortCutKeyInfo>) shortcuts) {
            // A matching key code alone is not enough; the loop goes on past entries whose flags
            // differ.
            if (keyCode == info.getKeyCode()) {
                // 2 = alt, 1 = shift, 0x1000 = ctrl meta state bits
                boolean alt = (event.getMetaState() & 2) != 0;
                boolean shift = (event.getMetaState() & 1) != 0;
                boolean ctrl = (event.getMetaState() & 0x1000) != 0;
                // Only these three meta bits are compared, so other modifiers held down do not
                // prevent a match, while any listed flag that differs does; a bound key pressed
                // with a combination no entry lists returns null.
                if (alt == info.getAltOn() && shift == info.getShiftOn() && ctrl == info.getCtrlOn()) {
                    return info.getActionType();
                }
            }
        }
        // Null when no entry matches, including key codes absent from the table.
        return null;
    }
}
