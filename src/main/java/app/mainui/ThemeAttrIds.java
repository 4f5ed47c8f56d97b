/*
 * Exposes three fixed int arrays as public static fields, holding seven, one and three values.
 */
package app.mainui;

public final class ThemeAttrIds {
    public static final int[] attrIdsPrimary = {2130903649, 2130903650, 2130903666, 2130904063, 2130904064, 2130904065, 2130904066};
    public static final int[] attrIdsSecondary = {2130904101};
    public static final int[] attrIdsTertiary = {2130903384, 2130903783, 2130904074};
}
