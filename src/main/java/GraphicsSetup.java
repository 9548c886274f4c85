import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class GraphicsSetup {

    static void setup(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                Font.SIZE_SMALL));
        // The clip covers 320 by 240, larger than the 128x160 screen.
        g.setClip(0, 0, 320, 240);
    }
}
