import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The race: one track and six trucks, index 0 the player's and 1 to 5 the opponents'. Positions
 * are in 1/16 pixel, angles in 1024 units a turn (0 points right, 256 down), and sin and cos are
 * scaled by 256. The track number seeds the layout of a closed loop on a tile map.
 */
public final class TextFormatter {

    public static boolean showWin = false;
    public static SoundPlayer soundPlayer = new SoundPlayer();
    public static int headerY = 22;
    public static int sidePadding = 16;

    public Car[] trucks = new Car[6];
    // order[i] is the truck in place i, and elapsed[i] its race time in ms once the race closed.
    public int[] order = new int[6];
    public long[] elapsed = new long[6];

    private static final int LAPS = 3;
    // The race closes this long after the first truck finished; the standings then show as long
    // as STANDINGS_MS before the race is over.
    private static final int CLOSE_AFTER_MS = 30000;
    private static final int STANDINGS_MS = 3000;
    private static final int TILE = 24;
    private static final int MAP = 44;
    private static final int POINTS = 16;
    // Reach of a waypoint and half the height of the finish line, in pixels.
    private static final int REACH = 56;
    // Tile types: 0 grass, slows a truck; 1 road; 2 verge, slows it a little; 3 rough ground, slows
    // it hard; 4 wall, stops it; 5 the finish line, road. GRIP is the share of top speed on each.
    static final int[] GRIP = { 45, 100, 70, 30, 0, 100 };
    /**
     * Numbers of tile images, 15 to a row of the sheet (see paint). typeAt maps them to the types
     * 0 to 5 through ImageAssets.tileTypes.
     */
    private static final byte ROAD = 0, FINISH = 33, GRASS = 38, VERGE = 39, ROUGH = 43, WALL = 59;
    /**
     * sin at every 16 units of a quarter turn, scaled by 256. The 17th entry is sin at a full
     * quarter turn, 256.
     */
    private static final short[] SIN = { 0, 25, 50, 74, 98, 121, 142, 162, 181, 198, 213, 226, 237, 245, 251, 255, 256 };

    private int track;
    private byte[] tiles;
    // The loop's points in pixels; the finish line crosses the straight from point 3 to point 5 at
    // lineX, and the trucks drive it toward point 5, to the left.
    private int[] pointX = new int[POINTS];
    private int[] pointY = new int[POINTS];
    private int lineX, lineY;
    private long clock, firstFinish, closedMs;
    private boolean closed, suspended;
    private boolean up, down, left, right;
    private int contactX, contactY, contactTicks;

    public TextFormatter(int track, int gameType) {
        this.track = track;
        build();
        reset();
    }

    private void build() {
        // Seeded with the track number, so a track is laid out the same on every build and load.
        // Every draw below is part of the layout, so changing their order or count changes each
        // track.
        Random r = new Random(track);
        int c = MAP * TILE / 2;
        for (int k = 0; k < POINTS; k++) {
            // >>> 1 makes the draw non-negative before %. The radius is 192 to 383 pixels from the
            // centre at 528, one point every 64 units, a sixteenth of a turn.
            int radius = 8 * TILE + (r.nextInt() >>> 1) % (8 * TILE);
            if (k == 3 || k == 5) {
                // Points 3 and 5 lie 288 to 383 pixels out. The draw on the line above is still
                // taken for them.
                radius = 12 * TILE + (r.nextInt() >>> 1) % (4 * TILE);
            }
            pointX[k] = c + cos(k * 64) * radius / 256;
            pointY[k] = c + sin(k * 64) * radius / 256;
        }
        // Point 4 is at angle 256, the bottom of the loop. Levelling 3 to 5 makes a horizontal
        // straight for the finish line.
        pointY[3] = pointY[5] = pointY[4];
        lineX = pointX[4] / TILE * TILE + TILE / 2;
        lineY = pointY[4];
        tiles = new byte[MAP * MAP];
        for (int ty = 0; ty < MAP; ty++) {
            for (int tx = 0; tx < MAP; tx++) {
                long d = Long.MAX_VALUE;
                for (int k = 0; k < POINTS; k++) {
                    d = Math.min(d, segmentDistance(tx * TILE + TILE / 2, ty * TILE + TILE / 2, k));
                }
                // Drawn for every tile, road too, so the sequence does not depend on which tiles
                // become road.
                byte tile = (r.nextInt() & 7) == 0 ? ROUGH : GRASS;
                // d is squared: road lies within 1.5 tiles (36 px) of the loop and verge within
                // 2.5 tiles (60 px). Farther out is grass, or rough ground for one tile in 8.
                if (d <= (TILE * 3 / 2) * (TILE * 3 / 2)) {
                    tile = tx * TILE + TILE / 2 == lineX && Math.abs(ty * TILE + TILE / 2 - lineY) <= REACH ? FINISH : ROAD;
                } else if (d <= (TILE * 5 / 2) * (TILE * 5 / 2)) {
                    tile = VERGE;
                }
                // The outer ring is always wall, whatever lies under it.
                if (tx == 0 || ty == 0 || tx == MAP - 1 || ty == MAP - 1) {
                    tile = WALL;
                }
                tiles[ty * MAP + tx] = tile;
            }
        }
        ImageAssets.loadTheme(0);
        ImageAssets.loadSprites(Game.opponentColors);
    }

    // Squared distance in pixels from (px, py) to the segment from point k to the next.
    private long segmentDistance(int px, int py, int k) {
        long ax = pointX[k], ay = pointY[k];
        long bx = pointX[(k + 1) % POINTS] - ax, by = pointY[(k + 1) % POINTS] - ay;
        long dx = px - ax, dy = py - ay;
        long dot = dx * bx + dy * by, len = bx * bx + by * by;
        // Before point k; this also covers coinciding points k and k+1, where len is 0, so the
        // division below is never reached with 0.
        if (dot <= 0) {
            return dx * dx + dy * dy;
        }
        if (dot >= len) {
            return (dx - bx) * (dx - bx) + (dy - by) * (dy - by);
        }
        // Between the ends the squared distance to the line is cross * cross / len. Longs keep
        // these products from overflowing.
        long cross = dx * by - dy * bx;
        return cross * cross / len;
    }

    /**
     * Puts the six trucks on the grid past the finish line, the player's at the back, and starts
     * the clock from 0.
     */
    public void reset() {
        // Seeded as build is, so each track's opponents always get the same top speeds.
        Random r = new Random(track);
        for (int i = 0; i < 6; i++) {
            // The player, i = 0, gets slot 5, the back row; the opponents take slots 0 to 4. Each
            // row is 28 px behind the last, with two trucks side by side 14 px off the line's
            // centre.
            int slot = (i + 5) % 6;
            // Opponent i runs at 74 + 3i + 0..6 percent of TOP_SPEED: truck 1 at 77 to 83, truck 5
            // at 89 to 95, which is 99 to 106.
            int share = i == 0 ? 100 : 74 + 3 * i + (r.nextInt() >>> 1) % 7;
            trucks[i] = new Car((lineX - 20 - 28 * (slot / 2)) << 4, (lineY + (slot % 2 == 0 ? -14 : 14)) << 4, 512, Car.TOP_SPEED * share / 100);
        }
        clock = 0;
        firstFinish = -1;
        closedMs = 0;
        closed = false;
        up = down = left = right = false;
        contactTicks = 0;
        Effects.reset();
        // order must hold a valid ranking before the first paint.
        sort();
        play(1);
    }

    // The type of the tile under (x, y) in 1/16 pixel; outside the map, a wall.
    final int typeAt(int x, int y) {
        int tx = (x >> 4) / TILE, ty = (y >> 4) / TILE;
        // x < 0 is tested apart from tx: x from -15 to -1 gives tx 0, because -1 / 24 is 0 in
        // Java.
        if (x < 0 || y < 0 || tx >= MAP || ty >= MAP) {
            return 4;
        }
        return ImageAssets.tileTypes[tiles[ty * MAP + tx]];
    }

    // The waypoint w of a lap is point 5 + w; the last, w = POINTS - 1, is point 4 on the line.
    private int wayX(int w) {
        // w = 16, reached after the last waypoint, maps to point 5, the next lap's first.
        return pointX[(5 + w) % POINTS] << 4;
    }

    private int wayY(int w) {
        return pointY[(5 + w) % POINTS] << 4;
    }

    private static int distance2(Car c, int x, int y) {
        int dx = (c.x - x) >> 4, dy = (c.y - y) >> 4;
        return dx * dx + dy * dy;
    }

    public void update() {
        if (suspended || isOver()) {
            return;
        }
        // Once closed, the trucks stand still, and only the standings time runs until isOver.
        if (closed) {
            closedMs += Screen.frameTimeMs;
            return;
        }
        clock += Screen.frameTimeMs;
        for (int i = 0; i < 6; i++) {
            Car c = trucks[i];
            int px = c.x, py = c.y, pa = c.angle;
            if (i == 0) {
                c.drive(this, up ? 1 : (down ? -1 : 0), left ? -1 : (right ? 1 : 0));
                // Skid marks are left only above half of top speed (56) while braking or steering.
                if (c.speed > Car.TOP_SPEED / 2 && (down || left || right)) {
                    for (int s = -1; s <= 1; s += 2) {
                        Effects.addSegment(wheelX(px, pa, s), wheelY(py, pa, s), wheelX(c.x, c.angle, s), wheelY(c.y, c.angle, s));
                    }
                }
            } else {
                c.drive(this, 1, c.steerTo(wayX(c.waypoint), wayY(c.waypoint)));
            }
            // The waypoints of a lap are reached in order; up to two may be passed by.
            for (int k = Math.min(c.waypoint + 2, POINTS - 1); k >= c.waypoint; k--) {
                if (distance2(c, wayX(k), wayY(k)) <= REACH * REACH) {
                    c.waypoint = k + 1;
                    break;
                }
            }
            // A lap counts when the line is crossed to the left after every waypoint of the lap.
            if (px >= lineX << 4 && c.x < lineX << 4 && Math.abs((c.y >> 4) - lineY) <= REACH && c.waypoint >= POINTS - 1) {
                c.waypoint = 0;
                c.lap++;
                // Laps after the last still count, but the finish time is set once.
                if (c.lap == LAPS && !c.finished) {
                    c.finished = true;
                    c.finishTime = clock;
                    if (firstFinish < 0) {
                        firstFinish = clock;
                    }
                }
                if (i == 0) {
                    play(c.finished ? 4 : 3);
                }
            }
        }
        collide();
        sort();
        boolean all = true;
        for (int i = 0; i < 6; i++) {
            all &= trucks[i].finished;
        }
        // The race closes when all six have finished, or CLOSE_AFTER_MS after the first did.
        if (all || (firstFinish >= 0 && clock - firstFinish >= CLOSE_AFTER_MS)) {
            close();
        }
    }

    // A rear wheel of a truck at (x, y) heading a: s -1 the left one, 1 the right one.
    private static int wheelX(int x, int a, int s) {
        // 6 px behind the centre and 5 px to the side. The /16 turns the 256 scale into 1/16
        // pixel: cos(0) * 6 / 16 = 96.
        return x - (cos(a) * 6 - s * sin(a) * 5) / 16;
    }

    private static int wheelY(int y, int a, int s) {
        return y - (sin(a) * 6 + s * cos(a) * 5) / 16;
    }

    // Trucks closer than 14 pixels are pushed apart and throw sparks.
    private void collide() {
        // 14 px in 1/16 pixel, 224. Squared map-wide distances stay under 2^31: 2 * 16896² is
        // about 571 million.
        int reach = 14 << 4;
        for (int i = 0; i < 6; i++) {
            for (int j = i + 1; j < 6; j++) {
                Car a = trucks[i], b = trucks[j];
                int dx = b.x - a.x, dy = b.y - a.y;
                if (dx * dx + dy * dy >= reach * reach) {
                    continue;
                }
                // Trucks on the same spot are pushed apart along x.
                if (dx == 0 && dy == 0) {
                    dx = 1;
                }
                int d = isqrt(dx * dx + dy * dy);
                // Each truck moves half the overlap plus 1: at d = 200 each moves 13, 26 in all,
                // covering the overlap of 24.
                int push = (reach - d) / 2 + 1;
                a.x -= dx * push / d;
                a.y -= dy * push / d;
                b.x += dx * push / d;
                b.y += dy * push / d;
                // Only a truck that drives into the other loses speed.
                if (cos(a.angle) * dx + sin(a.angle) * dy > 0) {
                    a.speed = a.speed * 3 / 4;
                }
                if (cos(b.angle) * dx + sin(b.angle) * dy < 0) {
                    b.speed = b.speed * 3 / 4;
                }
                // The midpoint in pixels. The sparks get the same midpoint times 16.
                contactX = (a.x + b.x) >> 5;
                contactY = (a.y + b.y) >> 5;
                contactTicks = 4;
                Effects.spawnSparks((a.x + b.x) << 3, (a.y + b.y) << 3, a.angle, 4);
                // The player has index 0, so it only ever appears as a.
                if (i == 0) {
                    play(2);
                }
            }
        }
    }

    /**
     * Floor of the square root, at least 1 so that it can be divided by. Here n is under 224², so
     * r stays under 224.
     */
    private static int isqrt(int n) {
        int r = 0;
        for (int b = 1 << 15; b > 0; b >>= 1) {
            if ((r + b) * (r + b) <= n) {
                r += b;
            }
        }
        return Math.max(r, 1);
    }

    // Places: finishers by their time, then by laps, waypoints and the distance to the next one.
    private void sort() {
        // An insertion sort from truck order each time. Ties keep the lower index ahead.
        for (int i = 0; i < 6; i++) {
            order[i] = i;
            for (int j = i; j > 0 && ahead(trucks[order[j]], trucks[order[j - 1]]); j--) {
                int t = order[j];
                order[j] = order[j - 1];
                order[j - 1] = t;
            }
        }
    }

    private boolean ahead(Car a, Car b) {
        if (a.finished != b.finished) {
            return a.finished;
        }
        if (a.finished) {
            return a.finishTime < b.finishTime;
        }
        if (a.lap != b.lap) {
            return a.lap > b.lap;
        }
        if (a.waypoint != b.waypoint) {
            return a.waypoint > b.waypoint;
        }
        // The waypoints are equal here, so both distances are to the same point.
        return distance2(a, wayX(a.waypoint), wayY(a.waypoint)) < distance2(b, wayX(b.waypoint), wayY(b.waypoint));
    }

    // Closes the race: a truck not finished is out, behind the finishers by how far it got.
    private void close() {
        closed = true;
        for (int i = 0; i < 6; i++) {
            // Set before the sort, which ranks the unfinished behind the finishers.
            trucks[i].out = !trucks[i].finished;
        }
        sort();
        for (int i = 0; i < 6; i++) {
            Car c = trucks[order[i]];
            // elapsed is indexed by place, not by truck. A truck that is out gets the closing
            // time.
            elapsed[i] = c.finished ? c.finishTime : clock;
        }
    }

    public boolean isOver() {
        return closed && closedMs >= STANDINGS_MS;
    }

    public void handleKey(int gameAction, boolean pressed, int keyCode) {
        if (gameAction == Canvas.UP) {
            up = pressed;
        }
        if (gameAction == Canvas.DOWN) {
            down = pressed;
        }
        if (gameAction == Canvas.LEFT) {
            left = pressed;
        }
        if (gameAction == Canvas.RIGHT) {
            right = pressed;
        }
    }

    public void suspend() {
        suspended = true;
        soundPlayer.stop();
    }

    public void resume() {
        suspended = false;
    }

    private static void play(int sound) {
        if (HighScores.soundEnabled) {
            soundPlayer.play(sound, false);
        }
    }

    public void paint(Graphics g) {
        paint(g, false);
    }

    public void paint(Graphics g, boolean paused) {
        int w = Screen.width, h = Screen.height;
        Car p = trucks[0];
        int camX = (p.x >> 4) - w / 2, camY = (p.y >> 4) - h / 2;
        g.setClip(0, 0, w, h);
        g.drawImage(ImageAssets.getBackdropImage(), 0, 0, Graphics.LEFT | Graphics.TOP);
        for (int ty = Math.max(camY / TILE, 0); ty <= Math.min((camY + h) / TILE, MAP - 1); ty++) {
            for (int tx = Math.max(camX / TILE, 0); tx <= Math.min((camX + w) / TILE, MAP - 1); tx++) {
                int tile = tiles[ty * MAP + tx];
                ImageAssets.drawClipped(g, ImageAssets.getTileImage(), tx * TILE - camX, ty * TILE - camY, tile % 15, tile / 15, TILE, TILE);
            }
        }
        Effects.drawSegments(g, -camX, -camY);
        // Drawn from 5 down to 0, so the player's truck lies on top.
        for (int i = 5; i >= 0; i--) {
            Car c = trucks[i];
            int sx = (c.x >> 4) - camX, sy = (c.y >> 4) - camY;
            ImageAssets.paintShadow(g, sx, sy, c.angle);
            if (i == 0 && up && c.speed > 0) {
                g.drawImage(ImageAssets.getFlameImage(), sx - cos(c.angle) * 10 / 256, sy - sin(c.angle) * 10 / 256, Graphics.HCENTER | Graphics.VCENTER);
            }
            // Direction d of 32 (0 right, 8 down) to the sprite number that paintSprite takes.
            ImageAssets.paintSprite(g, i == 0 ? 0 : 1, (40 - (((c.angle + 16) >> 5) & 31)) & 31, sx, sy);
        }
        Effects.drawSparks(g, -camX, -camY);
        if (contactTicks > 0 && !paused) {
            // Counted down per painted frame, and not while paused, so a flash lasts four frames
            // of play.
            contactTicks--;
            Effects.drawFlashes(g, contactX - camX, contactY - camY);
        }
        g.setClip(0, 0, w, h);
        g.drawImage(ImageAssets.getHudImage(), 0, 0, Graphics.LEFT | Graphics.TOP);
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setFont(font);
        g.setColor(0xFFFFFF);
        int place = 0;
        // order always holds the player's 0, so the search ends.
        while (order[place] != 0) {
            place++;
        }
        // After the last lap, the lap shown stays at LAPS.
        g.drawString(Math.min(p.lap + 1, LAPS) + "/" + LAPS, 4, 1, Graphics.LEFT | Graphics.TOP);
        g.drawString(formatTime(clock), w / 2, 1, Graphics.HCENTER | Graphics.TOP);
        g.drawString((place + 1) + "/6", w - 4, 1, Graphics.RIGHT | Graphics.TOP);
        if (p.finished || closed) {
            g.setColor(0x202830);
            // Room for six 15-pixel rows plus 10: 100 pixels.
            g.fillRect(sidePadding, 40, w - 2 * sidePadding, 6 * 15 + 10);
            for (int i = 0; i < 6; i++) {
                Car c = trucks[order[i]];
                g.setColor(order[i] == 0 ? 0xFFD040 : 0xFFFFFF);
                g.drawString((i + 1) + ". " + (order[i] == 0 ? Game.playerName : Localization.strings[Localization.keyOpponentsNames][order[i] - 1]), sidePadding + 5, 45 + 15 * i, Graphics.LEFT | Graphics.TOP);
                g.drawString(c.out ? Localization.strings[Localization.keyOut][0] : (c.finished ? formatTime(c.finishTime) : ""), w - sidePadding - 5, 45 + 15 * i, Graphics.RIGHT | Graphics.TOP);
            }
        }
        if (paused) {
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            g.setColor(0xFFFFFF);
            g.drawString(Localization.strings[Localization.keyPause][0], w / 2, h / 2, Graphics.HCENTER | Graphics.BASELINE);
        }
    }

    /**
     * Clears the screen to the panel of the results and summary screens, with a title area at
     * headerY. The panel is the same for every b that the callers pass.
     */
    public static void drawHeader(Graphics g, boolean b) {
        int w = Screen.width, h = Screen.height;
        g.setClip(0, 0, w, h);
        g.setColor(0x28343F);
        g.fillRect(0, 0, w, h);
        g.setColor(0x101418);
        g.fillRect(sidePadding, headerY, w - 2 * sidePadding, 20);
        g.setColor(0xF0F0E0);
        g.fillRect(sidePadding, headerY + 20, w - 2 * sidePadding, h - headerY - 44);
    }

    // Minutes, seconds and tenths: 1,200,000 ms is "20:00.0".
    public static String formatTime(long ms) {
        // Truncated to tenths; 65,000 ms is "1:05.0", with the seconds padded to two digits.
        long t = ms / 100;
        return (t / 600) + ":" + (t / 10 % 60 < 10 ? "0" : "") + (t / 10 % 60) + "." + (t % 10);
    }

    public static int sin(int angle) {
        // & 1023 also wraps negative angles: -256 becomes 768.
        angle &= 1023;
        if (angle < 512) {
            return quarter(angle < 256 ? angle : 512 - angle);
        }
        return -quarter(angle < 768 ? angle - 512 : 1024 - angle);
    }

    public static int cos(int angle) {
        return sin(angle + 256);
    }

    // sin over a quarter turn, 0..256, from the table of every 16 units.
    private static int quarter(int a) {
        int i = a >> 4, f = a & 15;
        // f == 0 keeps a = 256 from reading past SIN[16]. a = 40 gives 50 + (74 - 50) * 8 / 16 =
        // 62.
        return f == 0 ? SIN[i] : SIN[i] + ((SIN[i + 1] - SIN[i]) * f >> 4);
    }

    /**
     * load reads exactly this order. topSpeed and out are not written; reset and close set them
     * again.
     */
    public void save(DataOutputStream out) throws java.io.IOException {
        out.writeInt(track);
        out.writeLong(clock);
        out.writeLong(firstFinish);
        out.writeLong(closedMs);
        out.writeBoolean(closed);
        for (int i = 0; i < 6; i++) {
            Car c = trucks[i];
            out.writeInt(c.x);
            out.writeInt(c.y);
            out.writeInt(c.angle);
            out.writeInt(c.speed);
            out.writeInt(c.lap);
            out.writeInt(c.waypoint);
            out.writeBoolean(c.finished);
            out.writeLong(c.finishTime);
        }
    }

    public void load(DataInputStream in) throws java.io.IOException {
        track = in.readInt();
        // Rebuilding the map and trucks from the track number first gives back the top speeds,
        // which are not saved. The saved state then overwrites the rest.
        build();
        reset();
        clock = in.readLong();
        firstFinish = in.readLong();
        closedMs = in.readLong();
        closed = in.readBoolean();
        for (int i = 0; i < 6; i++) {
            Car c = trucks[i];
            c.x = in.readInt();
            c.y = in.readInt();
            c.angle = in.readInt();
            c.speed = in.readInt();
            c.lap = in.readInt();
            c.waypoint = in.readInt();
            c.finished = in.readBoolean();
            c.finishTime = in.readLong();
        }
        sort();
        // close sets out again and recomputes elapsed from the loaded clock.
        if (closed) {
            close();
        }
    }
}
