/*
 * Pairs a name with red, green and blue channel values, and answers which listed name is nearest
 * to an arbitrary Android color. The full list comes from allColors, which builds fresh objects on
 * every call. buildColorTree turns that list into a three-dimensional KdTree keyed by each color's
 * channels. findNearestName then reduces a packed color int to the same three channels and asks
 * the tree for its single nearest entry. The tree is built once by the caller and passed in, so
 * one tree can serve many lookups.
 */
package com.zenrotro.touchtask.services;

import android.graphics.Color;

import app.kdtree.KdTree;
import app.kdtree.KeySizeException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Each channel is expected in 0 to 255, the range Color.red, Color.green and Color.blue return,
 * though the constructor does not check it.
 */
public class NamedColor {
    public int getBlue() {
        return blue;
    }

    /**
     * Color.rgb always sets alpha to fully opaque, so the packed int carries the three channels
     * plus 0xFF alpha.
     */
    public int toRgbInt() {
        return Color.rgb(red, green, blue);
    }


    public int getGreen() {
        return green;
    }

    public String getName() {
        return name;
    }

    public int getRed() {
        return red;
    }

    /**
     * Because alpha is 0xFF, the hex string always has eight digits with no leading "#": Red (255,
     * 0, 0) gives "ffff0000".
     */
    public String toHex() {
        return Integer.toHexString(toRgbInt());
    }

    /**
     * These fields are public and mutable, so a change made after buildColorTree does not move the
     * color's point in the tree.
     */
    public int red;
    public int green;
    public int blue;
    public String name;

    public NamedColor(String name, int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.name = name;
    }

    /**
     * Returns a new list of 140 entries on each call, so callers may change it without touching
     * other callers.
     */
    public static ArrayList<NamedColor> allColors() {
        ArrayList<NamedColor> colors = new ArrayList<>();
        colors.add(new NamedColor("AliceBlue", 240, 248, 255));
        colors.add(new NamedColor("AntiqueWhite", 250, 235, 215));
        // Aqua here and Cyan below share the point (0, 255, 255), as do Fuchsia and Magenta at
        // (255, 0, 255), so some points carry two names.
        colors.add(new NamedColor("Aqua", 0, 255, 255));
        colors.add(new NamedColor("Aquamarine", 127, 255, 212));
        colors.add(new NamedColor("Azure", 240, 255, 255));
        colors.add(new NamedColor("Beige", 245, 245, 220));
        colors.add(new NamedColor("Bisque", 255, 228, 196));
        // Black (0, 0, 0) and White (255, 255, 255) are the two corners of the color cube, so
        // every lookup lands inside the range these entries span.
        colors.add(new NamedColor("Black", 0, 0, 0));
        colors.add(new NamedColor("BlanchedAlmond", 255, 235, 205));
        colors.add(new NamedColor("Blue", 0, 0, 255));
        colors.add(new NamedColor("BlueViolet", 138, 43, 226));
        colors.add(new NamedColor("Brown", 165, 42, 42));
        colors.add(new NamedColor("BurlyWood", 222, 184, 135));
        colors.add(new NamedColor("CadetBlue", 95, 158, 160));
        colors.add(new NamedColor("Chartreuse", 127, 255, 0));
        colors.add(new NamedColor("Chocolate", 210, 105, 30));
        colors.add(new NamedColor("Coral", 255, 127, 80));
        colors.add(new NamedColor("CornflowerBlue", 100, 149, 237));
        colors.add(new NamedColor("Cornsilk", 255, 248, 220));
        colors.add(new NamedColor("Crimson", 220, 20, 60));
        colors.add(new NamedColor("Cyan", 0, 255, 255));
        colors.add(new NamedColor("DarkBlue", 0, 0, 139));
        colors.add(new NamedColor("DarkCyan", 0, 139, 139));
        colors.add(new NamedColor("DarkGoldenRod", 184, 134, 11));
        colors.add(new NamedColor("DarkGray", 169, 169, 169));
        colors.add(new NamedColor("DarkGreen", 0, 100, 0));
        colors.add(new NamedColor("DarkKhaki", 189, 183, 107));
        colors.add(new NamedColor("DarkMagenta", 139, 0, 139));
        colors.add(new NamedColor("DarkOliveGreen", 85, 107, 47));
        colors.add(new NamedColor("DarkOrange", 255, 140, 0));
        colors.add(new NamedColor("DarkOrchid", 153, 50, 204));
        colors.add(new NamedColor("DarkRed", 139, 0, 0));
        colors.add(new NamedColor("DarkSalmon", 233, 150, 122));
        colors.add(new NamedColor("DarkSeaGreen", 143, 188, 143));
        colors.add(new NamedColor("DarkSlateBlue", 72, 61, 139));
        colors.add(new NamedColor("DarkSlateGray", 47, 79, 79));
        colors.add(new NamedColor("DarkTurquoise", 0, 206, 209));
        colors.add(new NamedColor("DarkViolet", 148, 0, 211));
        colors.add(new NamedColor("DeepPink", 255, 20, 147));
        colors.add(new NamedColor("DeepSkyBlue", 0, 191, 255));
        colors.add(new NamedColor("DimGray", 105, 105, 105));
        colors.add(new NamedColor("DodgerBlue", 30, 144, 255));
        colors.add(new NamedColor("FireBrick", 178, 34, 34));
        colors.add(new NamedColor("FloralWhite", 255, 250, 240));
        colors.add(new NamedColor("ForestGreen", 34, 139, 34));
        colors.add(new NamedColor("Fuchsia", 255, 0, 255));
        colors.add(new NamedColor("Gainsboro", 220, 220, 220));
        colors.add(new NamedColor("GhostWhite", 248, 248, 255));
        colors.add(new NamedColor("Gold", 255, 215, 0));
        colors.add(new NamedColor("GoldenRod", 218, 165, 32));
        colors.add(new NamedColor("Gray", 128, 128, 128));
        colors.add(new NamedColor("Green", 0, 128, 0));
        colors.add(new NamedColor("GreenYellow", 173, 255, 47));
        colors.add(new NamedColor("HoneyDew", 240, 255, 240));
        colors.add(new NamedColor("HotPink", 255, 105, 180));
        colors.add(new NamedColor("IndianRed", 205, 92, 92));
        colors.add(new NamedColor("Indigo", 75, 0, 130));
        colors.add(new NamedColor("Ivory", 255, 255, 240));
        colors.add(new NamedColor("Khaki", 240, 230, 140));
        colors.add(new NamedColor("Lavender", 230, 230, 250));
        colors.add(new NamedColor("LavenderBlush", 255, 240, 245));
        colors.add(new NamedColor("LawnGreen", 124, 252, 0));
        colors.add(new NamedColor("LemonChiffon", 255, 250, 205));
        colors.add(new NamedColor("LightBlue", 173, 216, 230));
        colors.add(new NamedColor("LightCoral", 240, 128, 128));
        colors.add(new NamedColor("LightCyan", 224, 255, 255));
        colors.add(new NamedColor("LightGoldenRodYellow", 250, 250, 210));
        colors.add(new NamedColor("LightGray", 211, 211, 211));
        colors.add(new NamedColor("LightGreen", 144, 238, 144));
        colors.add(new NamedColor("LightPink", 255, 182, 193));
        colors.add(new NamedColor("LightSalmon", 255, 160, 122));
        colors.add(new NamedColor("LightSeaGreen", 32, 178, 170));
        colors.add(new NamedColor("LightSkyBlue", 135, 206, 250));
        colors.add(new NamedColor("LightSlateGray", 119, 136, 153));
        colors.add(new NamedColor("LightSteelBlue", 176, 196, 222));
        colors.add(new NamedColor("LightYellow", 255, 255, 224));
        // Lime is full-intensity green (0, 255, 0); the entry named Green below is the darker (0,
        // 128, 0).
        colors.add(new NamedColor("Lime", 0, 255, 0));
        colors.add(new NamedColor("LimeGreen", 50, 205, 50));
        colors.add(new NamedColor("Linen", 250, 240, 230));
        colors.add(new NamedColor("Magenta", 255, 0, 255));
        colors.add(new NamedColor("Maroon", 128, 0, 0));
        colors.add(new NamedColor("MediumAquaMarine", 102, 205, 170));
        colors.add(new NamedColor("MediumBlue", 0, 0, 205));
        colors.add(new NamedColor("MediumOrchid", 186, 85, 211));
        colors.add(new NamedColor("MediumPurple", 147, 112, 219));
        colors.add(new NamedColor("MediumSeaGreen", 60, 179, 113));
        colors.add(new NamedColor("MediumSlateBlue", 123, 104, 238));
        colors.add(new NamedColor("MediumSpringGreen", 0, 250, 154));
        colors.add(new NamedColor("MediumTurquoise", 72, 209, 204));
        colors.add(new NamedColor("MediumVioletRed", 199, 21, 133));
        colors.add(new NamedColor("MidnightBlue", 25, 25, 112));
        colors.add(new NamedColor("MintCream", 245, 255, 250));
        colors.add(new NamedColor("MistyRose", 255, 228, 225));
        colors.add(new NamedColor("Moccasin", 255, 228, 181));
        colors.add(new NamedColor("NavajoWhite", 255, 222, 173));
        colors.add(new NamedColor("Navy", 0, 0, 128));
        colors.add(new NamedColor("OldLace", 253, 245, 230));
        colors.add(new NamedColor("Olive", 128, 128, 0));
        colors.add(new NamedColor("OliveDrab", 107, 142, 35));
        colors.add(new NamedColor("Orange", 255, 165, 0));
        colors.add(new NamedColor("OrangeRed", 255, 69, 0));
        colors.add(new NamedColor("Orchid", 218, 112, 214));
        colors.add(new NamedColor("PaleGoldenRod", 238, 232, 170));
        colors.add(new NamedColor("PaleGreen", 152, 251, 152));
        colors.add(new NamedColor("PaleTurquoise", 175, 238, 238));
        colors.add(new NamedColor("PaleVioletRed", 219, 112, 147));
        colors.add(new NamedColor("PapayaWhip", 255, 239, 213));
        colors.add(new NamedColor("PeachPuff", 255, 218, 185));
        colors.add(new NamedColor("Peru", 205, 133, 63));
        colors.add(new NamedColor("Pink", 255, 192, 203));
        colors.add(new NamedColor("Plum", 221, 160, 221));
        colors.add(new NamedColor("PowderBlue", 176, 224, 230));
        colors.add(new NamedColor("Purple", 128, 0, 128));
        colors.add(new NamedColor("Red", 255, 0, 0));
        colors.add(new NamedColor("RosyBrown", 188, 143, 143));
        colors.add(new NamedColor("RoyalBlue", 65, 105, 225));
        colors.add(new NamedColor("SaddleBrown", 139, 69, 19));
        colors.add(new NamedColor("Salmon", 250, 128, 114));
        colors.add(new NamedColor("SandyBrown", 244, 164, 96));
        colors.add(new NamedColor("SeaGreen", 46, 139, 87));
        colors.add(new NamedColor("SeaShell", 255, 245, 238));
        colors.add(new NamedColor("Sienna", 160, 82, 45));
        colors.add(new NamedColor("Silver", 192, 192, 192));
        colors.add(new NamedColor("SkyBlue", 135, 206, 235));
        colors.add(new NamedColor("SlateBlue", 106, 90, 205));
        colors.add(new NamedColor("SlateGray", 112, 128, 144));
        colors.add(new NamedColor("Snow", 255, 250, 250));
        colors.add(new NamedColor("SpringGreen", 0, 255, 127));
        colors.add(new NamedColor("SteelBlue", 70, 130, 180));
        colors.add(new NamedColor("Tan", 210, 180, 140));
        colors.add(new NamedColor("Teal", 0, 128, 128));
        colors.add(new NamedColor("Thistle", 216, 191, 216));
        colors.add(new NamedColor("Tomato", 255, 99, 71));
        colors.add(new NamedColor("Turquoise", 64, 224, 208));
        colors.add(new NamedColor("Violet", 238, 130, 238));
        colors.add(new NamedColor("Wheat", 245, 222, 179));
        colors.add(new NamedColor("White", 255, 255, 255));
        colors.add(new NamedColor("WhiteSmoke", 245, 245, 245));
        colors.add(new NamedColor("Yellow", 255, 255, 0));
        colors.add(new NamedColor("YellowGreen", 154, 205, 50));
        // The list stays in the order added, which is alphabetical by name.
        return  colors;
    }

    /**
     * Returns null when tree is null or the lookup throws KeySizeException. Only the red, green and
     * blue channels of color are used, so alpha is ignored: 0x80FF0000 and 0xFFFF0000 both become
     * the point (255, 0, 0).
     */
    public static String findNearestName(KdTree<NamedColor> tree, int color) {
        // Lets a caller look up names before the tree has been built and get null back.
        if (tree == null) {
            return null;
        }
        // Convert the given color to a point in color space
        double[] point = { Color.red(color), Color.green(color), Color.blue(color) };
        // Example: color 0xFFFE0101 gives the point (254, 1, 1), and the single nearest entry is
        // Red at (255, 0, 0), so "Red" is returned.
        try {
            // Get the nearest neighbor color point
            return tree.nearest(point, 1).get(0).getName();
        } catch (KeySizeException ex) {
            // The point always has three coordinates, matching the three dimensions given in
            // buildColorTree.
            return null;
        }
    }

    /**
     * Builds a new tree on every call from a new list, so callers should keep the result rather
     * than call this per lookup.
     */
    public static KdTree<NamedColor> buildColorTree() {
        ArrayList<NamedColor> namedColors = allColors();
        // Arrays use identity for equals and hashCode, so each new array is a distinct key and
        // entries with equal channels, such as Aqua and Cyan, are both kept.
        Map<double[], NamedColor> map = new HashMap<>();
        for (NamedColor namedColor : namedColors) {
            map.put(new double[] {
                    namedColor.getRed(),
                    namedColor.getGreen(),
                    namedColor.getBlue() },
                    namedColor);
        }
        // The 3 is the key length: red, green and blue, in the same order findNearestName builds
        // its point.
        return new KdTree<>(3, map);
    }
}
