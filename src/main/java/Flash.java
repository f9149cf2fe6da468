/*
 * A burst of eight small plus-shaped points scattered up to 8 pixels around the draw position.
 * Each draw paints the points, drifts them upward and drops the last one, so nothing is left after
 * eight draws.
 */
import javax.microedition.lcdui.Graphics;

public final class Flash {

    // member variables

    public int pointCount, offsetX[], offsetY[];


    // constructor

    public Flash() {
        pointCount = 8;
        offsetX = new int[pointCount];
        offsetY = new int[pointCount];

        for (int i = 0; i < pointCount; ++i) {
            offsetX[i] = (Effects.random.nextInt() & 15) - 8;
            offsetY[i] = (Effects.random.nextInt() & 15) - 8;
        }
    }


    // public methods

    public final void draw(Graphics g, int offsetX, int offsetY) {

        // Blends from (0xff, 0x7f, 0x20) at pointCount 8 toward the spark color at 0; at 4, red is
        // (255*4 + 232*4) >> 3 = 243 with the default spark color.
        g.setColor((0xff * pointCount + Effects.sparkR * (8 - pointCount)) >> 3,
                (0x7f * pointCount + Effects.sparkG * (8 - pointCount)) >> 3,
                (0x20 * pointCount + Effects.sparkB * (8 - pointCount)) >> 3);

        for (int i = 0; i < pointCount; ++i) {
            g.drawLine(this.offsetX[i] + offsetX + 1, this.offsetY[i] + offsetY, this.offsetX[i] + offsetX - 1, this.offsetY[i] + offsetY);
            g.drawLine(this.offsetX[i] + offsetX, this.offsetY[i] + offsetY + 1, this.offsetX[i] + offsetX, this.offsetY[i] + offsetY - 1);

            this.offsetX[i] += (Effects.random.nextInt() & 3) ^ ((Effects.random.nextInt() & 1) == 0 ? 0 : -1);
            this.offsetY[i] -= (Effects.random.nextInt() & 3) + 1;
        }

        --pointCount;
    }
}
