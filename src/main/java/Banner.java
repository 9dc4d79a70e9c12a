/*
 * Holds a sequence of images and coloured text pieces and draws them as one form item, wrapped
 * into lines no wider than width. addImage() and addText() append to parts, and build() must run
 * after width is set and the parts are added. build() splits each text into words at spaces, flows
 * the words left to right, and records each piece's x and y along with the total height. The size
 * methods report width and that height, and paint() draws the pieces from the last build() over
 * the display's background colour.
 */
import java.util.Vector;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A form item of icons and coloured text, laid out in lines no wider than width.
 */
public final class Banner extends CustomItem {
    /** Width of the lines; set before build(). */
    public int width;
    /**
     * Supplies the background colour that paint() clears to before drawing the pieces.
     */
    private Display display;
    /** The parts in order: an Image, or a String with its colour and font. */
    Vector parts = new Vector();
    /** The laid out pieces: part, x, y. */
    private Vector pieces = new Vector();
    /**
     * Total laid-out height from the last build(); it is 0 before any build and when there are no
     * parts.
     */
    private int height;

    public Banner(Display display) {
        // Passes no label, so the item's whole content is the laid-out parts.
        super(null);
        this.display = display;
    }

    public final void addImage(Image image) {
        // A null image is dropped rather than stored, so layout and paint never meet one.
        if (image != null) {
            parts.addElement(image);
        }
    }

    public final void addText(String text, int color) {
        addText(text, color, false, false);
    }

    public final void addText(String text, int color, boolean bold, boolean italic) {
        // The two flags are OR'ed, so bold and italic together give a font with both styles, and
        // neither gives a plain font.
        int style = (bold ? Font.STYLE_BOLD : Font.STYLE_PLAIN) | (italic ? Font.STYLE_ITALIC : Font.STYLE_PLAIN);
        parts.addElement(new Object[] {text, new Integer(color), Font.getFont(Font.FACE_PROPORTIONAL, style, Font.SIZE_SMALL)});
    }

    /**
     * Lays the parts out, wrapping text at spaces.
     */
    public final void build() {
        pieces.removeAllElements();
        int x = 0;
        int y = 0;
        int lineHeight = 0;
        for (int i = 0; i < parts.size(); i++) {
            Object part = parts.elementAt(i);
            Vector words = new Vector();
            if (part instanceof Image) {
                words.addElement(part);
            } else {
                Object[] text = (Object[]) part;
                String rest = (String) text[0];
                while (rest.length() > 0) {
                    // Each word keeps its trailing space, so "hi there" splits into "hi " and
                    // "there" and the gap counts in the width; an empty string adds no words at
                    // all.
                    int end = rest.indexOf(' ') + 1;
                    end = end == 0 ? rest.length() : end;
                    words.addElement(new Object[] {rest.substring(0, end), text[1], text[2]});
                    rest = rest.substring(end);
                }
            }
            for (int j = 0; j < words.size(); j++) {
                Object word = words.elementAt(j);
                Font font = word instanceof Image ? null : (Font) ((Object[]) word)[2];
                int w = font == null ? ((Image) word).getWidth() : font.stringWidth((String) ((Object[]) word)[0]);
                int h = font == null ? ((Image) word).getHeight() : font.getHeight();
                // Wraps only when something is already on the line, so a word wider than width at
                // x = 0 stays there and overflows. With width 100 and words 60 and 50 wide, the
                // second gives 110 > 100 and starts at x = 0, one line height down.
                if (x > 0 && x + w > width) {
                    x = 0;
                    y += lineHeight;
                    lineHeight = 0;
                }
                pieces.addElement(new Object[] {word, new Integer(x), new Integer(y)});
                x += w;
                // A line is as tall as its tallest piece, so an image raises the line for the text
                // beside it.
                lineHeight = Math.max(lineHeight, h);
            }
        }
        height = y + lineHeight;
        // Makes the form query the size methods again, which now report the new height.
        invalidate();
    }

    protected int getMinContentWidth() {
        return width;
    }

    protected int getMinContentHeight() {
        return height;
    }

    protected int getPrefContentWidth(int height) {
        return width;
    }

    protected int getPrefContentHeight(int width) {
        return height;
    }

    protected void paint(Graphics g, int w, int h) {
        g.setColor(display.getColor(Display.COLOR_BACKGROUND));
        // Clears the whole area first, because pieces cover only where they are drawn.
        g.fillRect(0, 0, w, h);
        for (int i = 0; i < pieces.size(); i++) {
            Object[] piece = (Object[]) pieces.elementAt(i);
            int x = ((Integer) piece[1]).intValue();
            int y = ((Integer) piece[2]).intValue();
            if (piece[0] instanceof Image) {
                g.drawImage((Image) piece[0], x, y, Graphics.TOP | Graphics.LEFT);
            } else {
                Object[] word = (Object[]) piece[0];
                g.setColor(((Integer) word[1]).intValue());
                g.setFont((Font) word[2]);
                g.drawString((String) word[0], x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
