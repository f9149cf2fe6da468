/**
 * One truck of the race. Position in 1/16 pixel, angle in 1024 units a turn (0 points right, 256
 * down), speed in 1/16 pixel a frame of 100 ms.
 */
public final class Car {

    // The player's top speed on the road; an opponent's is a share of it.
    static final int TOP_SPEED = 112;
    private static final int ACCEL = 8;
    private static final int BRAKE = 16;
    private static final int FRICTION = 4;
    private static final int TURN = 28;

    int x, y, angle, speed, topSpeed;
    // Laps completed, and the waypoint of the loop that the truck heads for next.
    int lap, waypoint;
    boolean finished, out;
    long finishTime;

    Car(int x, int y, int angle, int topSpeed) {
        this.x = x;
        this.y = y;
        this.angle = angle;
        this.topSpeed = topSpeed;
    }

    /**
     * Answers whether the truck is out of the race: it had not finished when the race closed.
     */
    public final boolean isOut() {
        return out;
    }

    /**
     * One frame: throttle 1 accelerates, -1 brakes and then reverses; steer -1 turns left
     * and 1 right. A truck is slowed to the grip of the ground under it and stopped by walls.
     */
    final void drive(TextFormatter track, int throttle, int steer) {
        int limit = topSpeed * TextFormatter.GRIP[track.typeAt(x, y)] / 100;
        if (throttle > 0) {
            speed += ACCEL;
        } else if (throttle < 0) {
            // Moving forward, braking takes BRAKE off; at zero or below it reverses at half of
            // ACCEL, 4 a frame.
            speed -= speed > 0 ? BRAKE : ACCEL / 2;
        } else {
            // Coasting moves speed toward 0 by at most FRICTION and never past it: 3 becomes 0,
            // -10 becomes -6.
            speed -= Math.max(-FRICTION, Math.min(FRICTION, speed));
        }
        if (speed > limit) {
            // Over the limit, as on leaving the road, the truck loses at most BRAKE a frame. On
            // grass the player's limit is 112 * 45 / 100 = 50, so 112 falls 16 a frame down to 50.
            speed = Math.max(limit, speed - BRAKE);
        }
        // Reverse is capped at a third of the limit: 37 on the road.
        if (speed < -limit / 3) {
            speed = -limit / 3;
        }
        if (speed != 0) {
            // Reversing turns the other way for the same steer; & 1023 wraps the angle into one
            // turn.
            angle = (angle + steer * (speed > 0 ? TURN : -TURN)) & 1023;
        }
        // cos is scaled by 256, so 112 at angle 0 moves 112 units, which is 7 pixels a frame.
        int nx = x + TextFormatter.cos(angle) * speed / 256;
        int ny = y + TextFormatter.sin(angle) * speed / 256;
        // Into a wall the move is refused, and the truck bounces back at half its speed.
        if (track.typeAt(nx, ny) == 4) {
            speed = -speed / 2;
        } else {
            x = nx;
            y = ny;
        }
    }

    /**
     * The steer that turns the truck toward (tx, ty): the side of the heading the point lies on,
     * none when it lies straight ahead, and right when straight behind.
     */
    final int steerTo(int tx, int ty) {
        int dx = (tx - x) >> 4;
        int dy = (ty - y) >> 4;
        int cross = TextFormatter.cos(angle) * dy - TextFormatter.sin(angle) * dx;
        int dot = TextFormatter.cos(angle) * dx + TextFormatter.sin(angle) * dy;
        // A point only slightly off the heading line gives no steer. Behind, a side must still be
        // picked, or the truck would never turn round.
        if (Math.abs(cross) < 16 * (Math.abs(dx) + Math.abs(dy))) {
            return dot < 0 ? 1 : 0;
        }
        return cross > 0 ? 1 : -1;
    }
}
