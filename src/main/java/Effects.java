/*
 * Keeps three effect layers in shared static state: a 128-slot ring of line segments, a list of
 * Spark objects and an 8-slot ring of Flash objects. Each draw method both paints its layer and
 * advances it, so effects age only while drawn. Spark and Flash read the spark color kept here.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Effects {

    // class variables

    public static Random random = new Random();

    public static Effects instance = new Effects();

    private static int startX[] = new int[128];
    private static int startY[] = new int[128];
    private static int endX[] = new int[128];
    private static int endY[] = new int[128];
    /**
     * Index of the next slot to overwrite, which is also the oldest segment; the & 127 wrap keeps
     * it in 0..127.
     */
    private static int head = 0;

    public static int sparkR = 232, sparkG = 175, sparkB = 136;
    private static Vector sparks = new Vector();
    private static Flash flashes[] = new Flash[8];
    private static int flashIndex = 0;


    public static void addSegment(int x1, int y1, int x2, int y2) {
        // The shifts divide coordinates by 16; once the ring holds 128 segments, each new one
        // overwrites the oldest.
        startX[head] = x1 >> 4;
        startY[head] = y1 >> 4;
        endX[head] = x2 >> 4;
        endY[head] = y2 >> 4;
        head = (head + 1) & 127;
    }


    public static void drawSegments(Graphics g, int offsetX, int offsetY) {
        g.setClip(0, 0, Screen.width, Screen.height);

        // Starts at head, the oldest segment, and makes 128 steps, so head ends where it began.
        for (int i = 127; i >= 0; --i) {

            if ((i & 15) == 15) { // every 16 lines, blend from the base color toward the spark color
                // Only i = 127, 111, ..., 15 reach here. The oldest group gets alpha 254*254>>8 =
                // 252, near the spark color, and the newest group gets 30*30>>8 = 3, near the base
                // color.
                int alpha = (i << 1) & 255;
                alpha = (alpha * alpha) >> 8;

                int r = ((sparkR * alpha) + (0x74 * (255 - alpha))) >> 8;
                int gg = ((sparkG * alpha) + (0x58 * (255 - alpha))) >> 8;
                int b = ((sparkB * alpha) + (0x44 * (255 - alpha))) >> 8;

                g.setColor(r, gg, b);
            }

            g.drawLine(startX[head] + offsetX, startY[head] + offsetY, endX[head] + offsetX, endY[head] + offsetY);

            head = (head + 1) & 127; // increment head
        }
    }


    public static void spawnSparks(int x, int y, int angle, int count) {
        count = Math.min(count, 8);

        while (count > 0) {
            // XOR with -1 gives -(v+1), so the angle jitter spans -32..31 and the position jitter
            // spans -64..63; count is capped at 8.
            final int a = angle + ((random.nextInt() & 31) ^ ((random.nextInt() & 1) == 0 ? 0 : -1));
            final int speed = random.nextInt() & 7;
            sparks.addElement(new Spark(x + ((random.nextInt() & 63) ^ ((random.nextInt() & 1) == 0 ? 0 : -1)),
                    y + ((random.nextInt() & 63) ^ ((random.nextInt() & 1) == 0 ? 0 : -1)),
                    speed * TextFormatter.cos(a), speed * TextFormatter.sin(a)));
            --count;
        }
    }


    public static void drawSparks(Graphics g, int offsetX, int offsetY) {
        Spark spark = null;

        g.setClip(0, 0, Screen.width, Screen.height);

        for (int i = 0; i < sparks.size(); ++i) {
            spark = (Spark) sparks.elementAt(i);
            spark.draw(g, offsetX, offsetY);
            // Alpha falls 255, 207, ..., 15, -33, so each spark is removed after its sixth draw;
            // the --i keeps the next spark from being skipped.
            if (spark.alpha <= 0) {
                sparks.removeElementAt(i);
                --i;
            }
        }
    }


    public static void drawFlashes(Graphics g, int offsetX, int offsetY) {
        g.setClip(0, 0, Screen.width, Screen.height);
        // Each call adds a Flash to the next of 8 slots, so a flash is drawn eight times, with its
        // point count going from 8 down to 1, before its slot is replaced.
        flashes[flashIndex] = new Flash();
        flashIndex = (flashIndex + 1) & 7; // increment flashIndex

        for (int i = 0; i < 8; ++i) {
            if (flashes[i] != null) {
                flashes[i].draw(g, offsetX, offsetY);
            }
        }
    }

    public static void reset() {
        startX = new int[128];
        startY = new int[128];
        endX = new int[128];
        endY = new int[128];
        sparks.removeAllElements();
        flashes = new Flash[8];
    }
}
