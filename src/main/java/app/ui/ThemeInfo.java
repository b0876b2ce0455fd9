/*
 * Holds the three values a theme is drawn with. They are fixed at construction and only read
 * afterwards. getBackgroundColor returns the color field, which is the colour behind the icon
 * glyph.
 */
package app.ui;

/**
 * How an event theme is drawn: an ionicons glyph on a background colour, and the colour behind
 * a loaded flyer.
 */
public class ThemeInfo {
    private final String icon;
    private final int color;
    private final int flyerBackgroundColor;

    public ThemeInfo(String icon, int color, int flyerBackgroundColor) {
        this.icon = icon;
        this.color = color;
        this.flyerBackgroundColor = flyerBackgroundColor;
    }

    public String getIcon() {
        return icon;
    }

    public int getBackgroundColor() {
        return color;
    }

    public int getFlyerBackgroundColor() {
        return flyerBackgroundColor;
    }
}
