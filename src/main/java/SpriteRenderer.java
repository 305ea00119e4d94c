import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The one text renderer. There is no font art: it draws with the handset's Font. The screens fill a
 * bar and then write on it, so the text is black over a light fill colour and white over a dark one.
 */
public final class SpriteRenderer {
    /** The plain font, font 2. */
    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /** The bold font of the title bars, font 1. */
    private static Font bold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * The font stays selected until setFont is called again.
     */
    private Font selected = font;

    /** Font 1 is the bold one; any other is the plain font. */
    public void setFont(int number) {
        selected = number == 1 ? bold : font;
    }

    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        // The current colour is taken as the bar behind the text, so the fill colour must be set
        // and left in place before calling.
        int fill = g.getColor();
        // This is luma with weights 299/587/114. Yellow 0xffff00 gives 255*886/1000 = 225, which
        // is over 128, so the text is black. 0x000080 gives 14, so the text is white.
        int light = ((fill >> 16 & 0xff) * 299 + (fill >> 8 & 0xff) * 587 + (fill & 0xff) * 114) / 1000;
        draw(g, text, x, y, anchor, light > 128 ? 0x000000 : 0xffffff, selected);
    }

    /** Draws text in the given colour and font, leaving the colour and font of g as they were. */
    static void draw(Graphics g, String text, int x, int y, int anchor, int color, Font textFont) {
        int previousColor = g.getColor();
        Font previousFont = g.getFont();
        g.setColor(color);
        g.setFont(textFont);
        g.drawString(text, x, y, anchor);
        g.setColor(previousColor);
        g.setFont(previousFont);
    }
}
