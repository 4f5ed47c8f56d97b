/*
 * Int arrays of attribute resource ids, one per widget kind. Each lists any android.R.attr
 * framework constants first and then numeric ids in ascending order. The arrays are plain data
 * with no methods. The same id often sits at different positions in different arrays: 2130903129
 * is index 3 in CHIP_ATTRS but index 1 in FRAME_ATTRS. Several short arrays are subsets of longer
 * ones, so one id can appear in several arrays at once.
 */
package app.resourceids;

public final class AttrIds {
    /**
     * Framework background, touchscreenBlocksFocus and keyboardNavigationCluster come first, then
     * six numeric ids. 2130903483 also appears in FRAME_ATTRS, IMAGE_ATTRS and SWITCH_ATTRS.
     */
    public static final int[] ANIMATION_ATTRS = {android.R.attr.background, android.R.attr.touchscreenBlocksFocus, android.R.attr.keyboardNavigationCluster, 2130903483, 2130903517, 2130903784, 2130903785, 2130903786, 2130904177};
    public static final int[] BADGE_ATTRS = {2130903779, 2130903780, 2130903781};
    /**
     * Twenty-seven numeric ids and no framework attributes, including one consecutive run from
     * 2130903137 to 2130903147.
     */
    public static final int[] BUTTON_ATTRS = {2130903109, 2130903121, 2130903131, 2130903132, 2130903133, 2130903134, 2130903135, 2130903137, 2130903138, 2130903139, 2130903140, 2130903141, 2130903142, 2130903143, 2130903144, 2130903145, 2130903146, 2130903147, 2130903627, 2130903628, 2130903706, 2130903887, 2130903891, 2130903973, 2130903975, 2130904396, 2130904397};
    public static final int[] CARD_ATTRS = {android.R.attr.indeterminate, 2130903616, 2130903653, 2130903658, 2130903904, 2130904116, 2130904118, 2130904365, 2130904368, 2130904375};
    /**
     * Shares its first five entries, maxWidth through 2130903154, with SPINNER_ATTRS, so indexes 0
     * to 4 match in both arrays.
     */
    public static final int[] CHIP_ATTRS = {android.R.attr.maxWidth, android.R.attr.maxHeight, android.R.attr.elevation, 2130903129, 2130903154, 2130903155, 2130903156, 2130903157, 2130903158, 2130903160, 2130903161, 2130903162, 2130903163, 2130903604, 2130903834, 2130903835, 2130903836, 2130903988, 2130903990, 2130903991, 2130903995, 2130904102, 2130904110, 2130904115};
    /**
     * Two runs of numeric ids follow minWidth and minHeight. 2130903208, which is missing from the
     * first run, appears in MENU_ATTRS.
     */
    public static final int[] CHILD_ATTRS = {android.R.attr.minWidth, android.R.attr.minHeight, 2130903205, 2130903206, 2130903207, 2130903209, 2130903210, 2130903211, 2130903376, 2130903377, 2130903379, 2130903380, 2130903382};
    /**
     * Eleven consecutive ids, 2130903213 to 2130903223, with no framework attributes.
     */
    public static final int[] COLOR_ATTRS = {2130903213, 2130903214, 2130903215, 2130903216, 2130903217, 2130903218, 2130903219, 2130903220, 2130903221, 2130903222, 2130903223};
    /**
     * Forty-two entries: seven framework attributes, textAppearance through checkable, then
     * numeric ids. maxWidth is index 4 here but index 0 in CHIP_ATTRS.
     */
    public static final int[] DIALOG_ATTRS = {android.R.attr.textAppearance, android.R.attr.textSize, android.R.attr.textColor, android.R.attr.ellipsize, android.R.attr.maxWidth, android.R.attr.text, android.R.attr.checkable, 2130903233, 2130903234, 2130903238, 2130903239, 2130903242, 2130903243, 2130903244, 2130903246, 2130903247, 2130903248, 2130903249, 2130903250, 2130903251, 2130903252, 2130903257, 2130903258, 2130903259, 2130903261, 2130903277, 2130903278, 2130903279, 2130903280, 2130903281, 2130903282, 2130903283, 2130903501, 2130903617, 2130903631, 2130903636, 2130904075, 2130904102, 2130904110, 2130904121, 2130904287, 2130904302};
    public static final int[] DIVIDER_ATTRS = {2130903273, 2130903276};
    public static final int[] EDIT_ATTRS = {2130903274, 2130903865, 2130904099};
    public static final int[] EXTRA_ATTRS = {2130903288, 2130903289, 2130903290, 2130903383, 2130903519, 2130903520, 2130903521, 2130903522, 2130903523, 2130903524, 2130903525, 2130903526, 2130903534, 2130903598, 2130903890, 2130904083, 2130904085, 2130904178, 2130904336, 2130904338, 2130904339, 2130904346, 2130904349, 2130904352};
    public static final int[] FLAG_ATTRS = {2130903717, 2130903718};
    public static final int[] FOOTER_ATTRS = {2130903152, 2130903153};
    public static final int[] FRAME_ATTRS = {android.R.attr.enabled, 2130903129, 2130903130, 2130903168, 2130903483, 2130903501, 2130903542, 2130903543, 2130903617, 2130903629, 2130903889, 2130904043, 2130904075, 2130904102, 2130904110, 2130904121, 2130904391};
    /**
     * Holds only 2130903152, the first entry of FOOTER_ATTRS.
     */
    public static final int[] GRID_ATTRS = {2130903152};
    public static final int[] GROUP_ATTRS = {android.R.attr.foreground, android.R.attr.foregroundGravity, 2130903600};
    public static final int[] HEADER_ATTRS = {2130903651, 2130903655, 2130904374};
    public static final int[] ICON_ATTRS = {android.R.attr.inputType, android.R.attr.popupElevation, 2130903473, 2130904129, 2130904130, 2130904131, 2130904132};
    /**
     * insetLeft through insetBottom sit at indexes 1 to 4 here but at 0 to 3 in LIST_ATTRS.
     */
    public static final int[] IMAGE_ATTRS = {android.R.attr.background, android.R.attr.insetLeft, android.R.attr.insetRight, android.R.attr.insetTop, android.R.attr.insetBottom, android.R.attr.checkable, 2130903129, 2130903130, 2130903394, 2130903483, 2130903630, 2130903632, 2130903633, 2130903634, 2130903637, 2130903638, 2130904075, 2130904102, 2130904110, 2130904179, 2130904180, 2130904351};
    public static final int[] ITEM_ATTRS = {android.R.attr.enabled, 2130903231, 2130904098, 2130904136};
    public static final int[] LABEL_ATTRS = {android.R.attr.windowFullscreen, 2130903129, 2130903423, 2130903424, 2130903425, 2130903426, 2130903971, 2130904054, 2130904423, 2130904424, 2130904425};
    public static final int[] LIST_ATTRS = {android.R.attr.insetLeft, android.R.attr.insetRight, android.R.attr.insetTop, android.R.attr.insetBottom, 2130903670, 2130903682, 2130903683, 2130903690, 2130903691, 2130903696};
    public static final int[] MENU_ATTRS = {android.R.attr.checkable, 2130903208, 2130903233, 2130903235, 2130903236, 2130903237, 2130903238, 2130904075, 2130904102, 2130904110, 2130904170, 2130904179, 2130904180};
    public static final int[] OVERLAY_ATTRS = {android.R.attr.button, 2130903193, 2130903195, 2130903197, 2130903198, 2130903203, 2130903224, 2130903240, 2130903505, 2130903512, 2130904393};
    /**
     * Both ids also appear in OVERLAY_ATTRS, at indexes 5 and 10.
     */
    public static final int[] PANEL_ATTRS = {2130903203, 2130904393};
    /**
     * The pair 2130904102, 2130904110 recurs, adjacent and in this order, in the CHIP, DIALOG,
     * FRAME, IMAGE, MENU, SPINNER, SWITCH and WIDGET arrays.
     */
    public static final int[] POPUP_ATTRS = {2130904102, 2130904110};
    /**
     * Differs from RATING_ATTRS only at index 0: letterSpacing here, textAppearance there.
     */
    public static final int[] PROGRESS_ATTRS = {android.R.attr.letterSpacing, android.R.attr.lineHeight, 2130903788};
    public static final int[] RATING_ATTRS = {android.R.attr.textAppearance, android.R.attr.lineHeight, 2130903788};
    public static final int[] SCROLL_ATTRS = {2130903809, 2130903811, 2130903964, 2130904188, 2130904337};
    /**
     * Holds only 2130903865, which is index 1 of EDIT_ATTRS.
     */
    public static final int[] SEARCH_ATTRS = {2130903865};
    public static final int[] SEPARATOR_ATTRS = {2130903159};
    /**
     * Ten ids from 2130903389 to 2130903399 with 2130903394 skipped; that id appears in
     * IMAGE_ATTRS.
     */
    public static final int[] SLIDER_ATTRS = {2130903389, 2130903390, 2130903391, 2130903392, 2130903393, 2130903395, 2130903396, 2130903397, 2130903398, 2130903399};
    public static final int[] SPINNER_ATTRS = {android.R.attr.maxWidth, android.R.attr.maxHeight, android.R.attr.elevation, 2130903129, 2130903154, 2130903388, 2130904102, 2130904110};
    public static final int[] SWITCH_ATTRS = {android.R.attr.maxWidth, 2130903077, 2130903101, 2130903126, 2130903129, 2130903130, 2130903483, 2130903885, 2130904102, 2130904110};
    /**
     * Twenty-seven numeric ids running from 2130904208 to 2130904236, with 2130904230 and
     * 2130904233 absent.
     */
    public static final int[] TAB_ATTRS = {2130904208, 2130904209, 2130904210, 2130904211, 2130904212, 2130904213, 2130904214, 2130904215, 2130904216, 2130904217, 2130904218, 2130904219, 2130904220, 2130904221, 2130904222, 2130904223, 2130904224, 2130904225, 2130904226, 2130904227, 2130904228, 2130904229, 2130904231, 2130904232, 2130904234, 2130904235, 2130904236};
    /**
     * Twelve framework text-style attributes, textSize through textFontWeight, then four numeric
     * ids.
     */
    public static final int[] TEXT_ATTRS = {android.R.attr.textSize, android.R.attr.typeface, android.R.attr.textStyle, android.R.attr.textColor, android.R.attr.textColorHint, android.R.attr.textColorLink, android.R.attr.shadowColor, android.R.attr.shadowDx, android.R.attr.shadowDy, android.R.attr.shadowRadius, android.R.attr.fontFamily, android.R.attr.textFontWeight, 2130903587, 2130903596, 2130904242, 2130904297};
    public static final int[] TOOLBAR_ATTRS = {2130904292};
    /**
     * The largest array: seven framework attributes, enabled through minEms, then numeric ids,
     * mostly in consecutive runs.
     */
    public static final int[] WIDGET_ATTRS = {android.R.attr.enabled, android.R.attr.textColorHint, android.R.attr.maxWidth, android.R.attr.minWidth, android.R.attr.hint, android.R.attr.maxEms, android.R.attr.minEms, 2130903176, 2130903177, 2130903178, 2130903179, 2130903180, 2130903181, 2130903182, 2130903183, 2130903184, 2130903185, 2130903186, 2130903400, 2130903401, 2130903402, 2130903403, 2130903404, 2130903405, 2130903408, 2130903409, 2130903491, 2130903492, 2130903493, 2130903494, 2130903495, 2130903496, 2130903497, 2130903498, 2130903506, 2130903507, 2130903508, 2130903509, 2130903510, 2130903511, 2130903513, 2130903514, 2130903518, 2130903612, 2130903613, 2130903614, 2130903615, 2130903621, 2130903622, 2130903623, 2130903624, 2130903999, 2130904000, 2130904001, 2130904002, 2130904003, 2130904014, 2130904015, 2130904016, 2130904039, 2130904040, 2130904041, 2130904102, 2130904110, 2130904160, 2130904161, 2130904162, 2130904163, 2130904164, 2130904165, 2130904166, 2130904192, 2130904193, 2130904194};
    public static final int[] VIEW_ATTRS = {android.R.attr.textAppearance, 2130903499, 2130903500};
}
