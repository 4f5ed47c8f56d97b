/*
 * Singleton palette of 120 opaque fill colors, plus a nested singleton palette of 12 accent
 * colors. Each one fills itself in a static initializer the first time its class is used,
 * appending packed ints through ColorPalette.add, so the order of the add calls is the index order
 * that getColorAt reads. Since getColors returns the live list, every holder of INSTANCE sees the
 * same contents, including anything added later. The nested class is initialized on its own first
 * use, not when the outer class loads.
 */
package app.colorpicker;

import android.graphics.Color;

import org.jetbrains.annotations.NotNull;

public final class FillColorPalette extends ColorPalette {

    @NotNull
    public static final FillColorPalette INSTANCE;

    static {
        // The object is assigned to INSTANCE first and then filled; it is the same object either
        // way, so readers outside initialization only ever see the full list.
        FillColorPalette fillColorPalette = new FillColorPalette();
        INSTANCE = fillColorPalette;
        // Indexes 0 to 11 have equal red, green and blue channels, stepping down from 255 to 0;
        // every entry uses alpha 255, so all 120 colors are fully opaque.
        fillColorPalette.add(Color.argb(255, 255, 255, 255));
        // Color.argb packs as 0xAARRGGBB, so this entry is 0xFFE6E6E6 and getColorAt(1) returns
        // it.
        fillColorPalette.add(Color.argb(255, 230, 230, 230));
        fillColorPalette.add(Color.argb(255, 216, 216, 216));
        fillColorPalette.add(Color.argb(255, 205, 205, 205));
        fillColorPalette.add(Color.argb(255, 185, 185, 185));
        fillColorPalette.add(Color.argb(255, 164, 164, 164));
        fillColorPalette.add(Color.argb(255, 132, 132, 132));
        fillColorPalette.add(Color.argb(255, 107, 107, 107));
        fillColorPalette.add(Color.argb(255, 77, 77, 77));
        fillColorPalette.add(Color.argb(255, 51, 51, 51));
        fillColorPalette.add(Color.argb(255, 23, 23, 23));
        fillColorPalette.add(Color.argb(255, 0, 0, 0));
        // Index 12 begins the second block of twelve. Inserting, removing or moving any add shifts
        // every later index, so code that keeps an index instead of the int value would then read
        // a different color.
        fillColorPalette.add(Color.argb(255, 203, 241, 255));
        fillColorPalette.add(Color.argb(255, 207, 230, 255));
        fillColorPalette.add(Color.argb(255, 217, 201, 255));
        fillColorPalette.add(Color.argb(255, 255, 191, 253));
        fillColorPalette.add(Color.argb(255, 255, 204, 228));
        fillColorPalette.add(Color.argb(255, 255, 200, 193));
        fillColorPalette.add(Color.argb(255, 255, 232, 210));
        fillColorPalette.add(Color.argb(255, 254, 255, 161));
        fillColorPalette.add(Color.argb(255, 209, 255, 160));
        fillColorPalette.add(Color.argb(255, 98, 255, 162));
        fillColorPalette.add(Color.argb(255, 255, 211, 190));
        fillColorPalette.add(Color.argb(255, 186, 194, 255));
        // Index 24. Each later block of twelve starts twelve higher, so an entry's index is its
        // block start plus its position in the block, counting from 0.
        fillColorPalette.add(Color.argb(255, 146, 227, 254));
        fillColorPalette.add(Color.argb(255, 141, 196, 255));
        fillColorPalette.add(Color.argb(255, 172, 138, 245));
        fillColorPalette.add(Color.argb(255, 255, 144, 251));
        fillColorPalette.add(Color.argb(255, 255, 166, 218));
        fillColorPalette.add(Color.argb(255, 255, 151, 151));
        fillColorPalette.add(Color.argb(255, 255, 206, 159));
        // Index 31, packing to 0xFFFFED2A, because green 237 is 0xED and blue 42 is 0x2A.
        fillColorPalette.add(Color.argb(255, 255, 237, 42));
        fillColorPalette.add(Color.argb(255, 174, 255, 85));
        fillColorPalette.add(Color.argb(255, 26, 255, 119));
        fillColorPalette.add(Color.argb(255, 246, 176, 142));
        fillColorPalette.add(Color.argb(255, 139, 152, 255));
        // Index 36 starts the fourth block; counting the adds from here, argb(255, 255, 220, 0) is
        // index 43 and packs to 0xFFFFDC00.
        fillColorPalette.add(Color.argb(255, 82, 214, 253));
        fillColorPalette.add(Color.argb(255, 77, 162, 255));
        fillColorPalette.add(Color.argb(255, 151, 104, 255));
        fillColorPalette.add(Color.argb(255, 255, 92, 250));
        fillColorPalette.add(Color.argb(255, 255, 117, 190));
        fillColorPalette.add(Color.argb(255, 255, 121, 121));
        fillColorPalette.add(Color.argb(255, 255, 176, 100));
        fillColorPalette.add(Color.argb(255, 255, 220, 0));
        fillColorPalette.add(Color.argb(255, 146, 238, 46));
        fillColorPalette.add(Color.argb(255, 0, 218, 88));
        fillColorPalette.add(Color.argb(255, 229, 146, 105));
        fillColorPalette.add(Color.argb(255, 96, 114, 255));
        // Index 48 starts the fifth block.
        fillColorPalette.add(Color.argb(255, 2, 199, 253));
        fillColorPalette.add(Color.argb(255, 45, 145, 255));
        fillColorPalette.add(Color.argb(255, 115, 86, 233));
        fillColorPalette.add(Color.argb(255, 223, 61, 218));
        fillColorPalette.add(Color.argb(255, 255, 83, 173));
        fillColorPalette.add(Color.argb(255, 255, 81, 81));
        fillColorPalette.add(Color.argb(255, 255, 154, 57));
        fillColorPalette.add(Color.argb(255, 239, 206, 0));
        fillColorPalette.add(Color.argb(255, 124, 213, 27));
        fillColorPalette.add(Color.argb(255, 0, 180, 73));
        fillColorPalette.add(Color.argb(255, 190, 114, 76));
        fillColorPalette.add(Color.argb(255, 60, 81, 247));
        // Index 60 starts the sixth block; getColorAt(60) returns 0xFF00A1D8 from this entry.
        fillColorPalette.add(Color.argb(255, 0, 161, 216));
        fillColorPalette.add(Color.argb(255, 0, 122, 255));
        fillColorPalette.add(Color.argb(255, 100, 54, 231));
        fillColorPalette.add(Color.argb(255, 181, 41, 177));
        fillColorPalette.add(Color.argb(255, 239, 52, 136));
        fillColorPalette.add(Color.argb(255, 255, 50, 50));
        fillColorPalette.add(Color.argb(255, 255, 125, 0));
        fillColorPalette.add(Color.argb(255, 204, 176, 3));
        fillColorPalette.add(Color.argb(255, 101, 180, 13));
        fillColorPalette.add(Color.argb(255, 0, 151, 61));
        fillColorPalette.add(Color.argb(255, 149, 89, 60));
        fillColorPalette.add(Color.argb(255, 36, 48, 233));
        // Index 72 starts the seventh block.
        fillColorPalette.add(Color.argb(255, 2, 139, 180));
        fillColorPalette.add(Color.argb(255, 0, 105, 219));
        fillColorPalette.add(Color.argb(255, 67, 41, 178));
        fillColorPalette.add(Color.argb(255, 128, 27, 125));
        fillColorPalette.add(Color.argb(255, 192, 40, 124));
        fillColorPalette.add(Color.argb(255, 208, 41, 41));
        fillColorPalette.add(Color.argb(255, 203, 100, 0));
        fillColorPalette.add(Color.argb(255, 183, 159, 1));
        fillColorPalette.add(Color.argb(255, 84, 148, 15));
        fillColorPalette.add(Color.argb(255, 0, 103, 42));
        fillColorPalette.add(Color.argb(255, 106, 63, 42));
        fillColorPalette.add(Color.argb(255, 14, 35, 178));
        // Index 84 starts the eighth block.
        fillColorPalette.add(Color.argb(255, 3, 110, 142));
        fillColorPalette.add(Color.argb(255, 0, 89, 186));
        fillColorPalette.add(Color.argb(255, 52, 30, 144));
        fillColorPalette.add(Color.argb(255, 103, 18, 101));
        fillColorPalette.add(Color.argb(255, 149, 31, 99));
        fillColorPalette.add(Color.argb(255, 167, 32, 32));
        fillColorPalette.add(Color.argb(255, 164, 81, 0));
        fillColorPalette.add(Color.argb(255, 160, 128, 1));
        fillColorPalette.add(Color.argb(255, 65, 114, 12));
        fillColorPalette.add(Color.argb(255, 0, 80, 33));
        fillColorPalette.add(Color.argb(255, 75, 45, 30));
        fillColorPalette.add(Color.argb(255, 5, 20, 125));
        // Index 96 starts the ninth block.
        fillColorPalette.add(Color.argb(255, 1, 77, 101));
        fillColorPalette.add(Color.argb(255, 0, 63, 131));
        fillColorPalette.add(Color.argb(255, 35, 19, 114));
        fillColorPalette.add(Color.argb(255, 74, 13, 72));
        fillColorPalette.add(Color.argb(255, 90, 22, 67));
        fillColorPalette.add(Color.argb(255, 109, 20, 20));
        fillColorPalette.add(Color.argb(255, 107, 53, 0));
        fillColorPalette.add(Color.argb(255, 117, 93, 0));
        fillColorPalette.add(Color.argb(255, 54, 91, 14));
        fillColorPalette.add(Color.argb(255, 0, 62, 25));
        fillColorPalette.add(Color.argb(255, 52, 32, 22));
        fillColorPalette.add(Color.argb(255, 4, 14, 89));
        // Index 108 starts the tenth and last block.
        fillColorPalette.add(Color.argb(255, 0, 55, 74));
        fillColorPalette.add(Color.argb(255, 0, 41, 85));
        fillColorPalette.add(Color.argb(255, 22, 10, 77));
        fillColorPalette.add(Color.argb(255, 52, 11, 50));
        fillColorPalette.add(Color.argb(255, 63, 17, 50));
        fillColorPalette.add(Color.argb(255, 82, 18, 18));
        fillColorPalette.add(Color.argb(255, 74, 37, 1));
        fillColorPalette.add(Color.argb(255, 87, 70, 0));
        fillColorPalette.add(Color.argb(255, 45, 74, 12));
        fillColorPalette.add(Color.argb(255, 0, 44, 18));
        fillColorPalette.add(Color.argb(255, 42, 26, 18));
        // Index 119, the last one: size() returns 120, and getColorAt(120) or any negative index
        // returns -1.
        fillColorPalette.add(Color.argb(255, 3, 9, 55));
    }

    /**
     * Separate twelve-color palette with its own INSTANCE and list. As a static nested class, it
     * is filled on its own first use, not when the outer class initializes.
     */
    public static final class AccentColorPalette extends ColorPalette {

        @NotNull
        public static final AccentColorPalette INSTANCE;

        static {
            AccentColorPalette accentColorPalette = new AccentColorPalette();
            INSTANCE = accentColorPalette;
            // Index 0, packing to 0xFFE10D00; indexes run to 11, so getColorAt(12) returns -1.
            accentColorPalette.add(Color.argb(255, 225, 13, 0));
            accentColorPalette.add(Color.argb(255, 255, 111, 50));
            accentColorPalette.add(Color.argb(255, 255, 199, 0));
            accentColorPalette.add(Color.argb(255, 254, 255, 0));
            accentColorPalette.add(Color.argb(255, 173, 255, 0));
            accentColorPalette.add(Color.argb(255, 0, 248, 99));
            accentColorPalette.add(Color.argb(255, 36, 255, 219));
            accentColorPalette.add(Color.argb(255, 84, 214, 255));
            accentColorPalette.add(Color.argb(255, 40, 10, 255));
            accentColorPalette.add(Color.argb(255, 138, 43, 226));
            accentColorPalette.add(Color.argb(255, 245, 50, 220));
            accentColorPalette.add(Color.argb(255, 255, 20, 147));
        }

    }
}
