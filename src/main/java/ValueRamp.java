/**
 * Linked-list node that moves a value from a start point toward a target
 * at a fixed rate per second. Once the target is reached and the optional
 * wait has elapsed, it hands over to {@code next}, whose value is then
 * reported instead.
 *
 * Values are held internally in the form produced by
 * {@code GameScreen.toFixedPoint}; {@link #getValue()} converts back
 * before returning.
 */
public final class ValueRamp {

    private int current   = 0;
    private int start    = 0;
    int         target  = 0;
    private int rate    = 0;
    private int threshold = 0;
    private int elapsed = 0;
    ValueRamp next = null;

    /**
     * A positive speed runs lo to hi; otherwise the ramp runs hi to lo at the magnitude of speed.
     */
    public final void startRamp(int lo, int hi, int speed, int wait) {
        threshold = wait;
        elapsed   = 0;
        if (speed > 0) {
            start   = GameScreen.toFixedPoint(lo);
            target  = GameScreen.toFixedPoint(hi);
            rate = speed;
        } else {
            start   = GameScreen.toFixedPoint(hi);
            target  = GameScreen.toFixedPoint(lo);
            rate = -speed;
        }
        current = start;
    }

    public final void startRamp(int lo, int hi, int speed) {
        startRamp(lo, hi, speed, 0);
    }

    public final void advance(int dt) {
        // The wait starts counting only after the target is reached.
        if (current == target) {
            elapsed += dt;
            if (elapsed < threshold) return;
        }
        if (next != null && current == target) {
            next.advance(dt);
            return;
        }
        int  t    = target;
        // dt is in thousandths of the rate's unit, so dt 500 moves half of toFixedPoint(rate).
        int step = dt * GameScreen.toFixedPoint(rate) / 1000;
        // The step is clamped so the value never passes the target.
        if (current < t) {
            if (current + step > t) current = t;
            else                    current += step;
        } else if (current > t) {
            if (current - step < t) current = t;
            else                    current -= step;
        }
    }

    public final int getValue() {
        // The next node's value is reported only after the wait has elapsed.
        if (next != null && current == target && elapsed >= threshold) {
            return next.getValue();
        }
        return GameScreen.fromFixedPoint(current);
    }

    public final boolean isDone() {
        if (current == target && elapsed >= threshold) {
            return next == null || next.isDone();
        }
        return false;
    }
}
