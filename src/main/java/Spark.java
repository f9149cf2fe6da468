/*
 * A spark whose position and velocity are in 1/256 pixels. Each draw paints a 2x2 square, moves it
 * and lowers alpha by 48, and the color (spark color * (255 - alpha)) >> 8 brightens from black
 * toward the spark color.
 */
import javax.microedition.lcdui.Graphics;

public final class Spark {

    // member variables

    public int x, y, dx, dy;
    public int alpha;


    // constructor

    public Spark(int x, int y, int dx, int dy) {
        this.x = x;
        this.y = y;
        this.dx = dx;
        this.dy = dy;
        this.alpha = 255;
    }


    // public methods

    public final void draw(Graphics g, int offsetX, int offsetY) {
        g.setColor((Effects.sparkR * (255 - alpha)) >> 8, (Effects.sparkG * (255 - alpha)) >> 8, (Effects.sparkB * (255 - alpha)) >> 8);
        g.fillRect((x >> 8) + offsetX, (y >> 8) + offsetY, 2, 2);

        x += dx;
        y += dy;
        alpha -= 48;
    }
}
