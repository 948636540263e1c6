package com.ellavik.app;

/**
 * The gestures of the dark screen as one plain state machine, fed explicit
 * coordinates; the caller acts on the answer.
 */
final class BlackGestures {
    /** What one gesture asks the caller to do. */
    enum Act {
        NONE, WAKE, PREVIOUS, NEXT, START, END, PLAY_PAUSE, MIC, CAPTION,
        FASTER, SLOWER, PLAYER, PLAYER_AWAY, SPEED_RESET, KEEP_READING
    }

    // The swipe bands, as fractions of the screen height.
    static final float SWIPE_SHARE = 0.35f;
    static final float SWIPE_SLANT = 0.4f;
    static final float PLAYER_SHARE = 0.08f;
    // Minimum travel of a speed swipe, as a fraction of the width.
    static final float SPEED_TRAVEL = 0.15f;
    static final float PLAYER_ZONE = 0.25f;
    // The bottom strip where two-finger drags and speed swipes start.
    static final float MEDIA_ZONE = 0.25f;
    static final float SPEED_ZONE = 0.25f;
    // The angle band of a speed swipe.
    static final double SPEED_MIN_DEG = 25.0;
    static final double SPEED_MAX_DEG = 65.0;
    // Max steps one speed swipe may claim.
    static final int SPEED_MAX_STEPS = 1;

    static final long TAP_MS = 500L;
    static final long SWIPE_MS = 1000L;
    static final long SPEED_MS = 800L;

    private final float width, height, corner, slop, drag;

    /**
     * A box counts as armed only while left <= right. The defaults of left 1 and right 0 mean no
     * box.
     */
    private float textLeft = 1f, textTop, textRight, textBottom;
    private float playerLeft = 1f, playerTop, playerRight, playerBottom;
    private boolean player;

    private float downX, downY, widestDx, twoStartY;
    private long downAt;
    private boolean moved, multi, dragged;
    private int speedSteps;

    BlackGestures(float width, float height, float cornerPx, float slopPx, float dragPx) {
        this.width = width;
        this.height = height;
        this.corner = cornerPx;
        this.slop = slopPx;
        this.drag = dragPx;
    }

    /** Arm the press-on-the-words box: a tap inside it opens the live caption. */
    void textBox(float l, float t, float r, float b) {
        textLeft = l;
        textTop = t;
        textRight = r;
        textBottom = b;
    }

    void noTextBox() {
        textLeft = 1f;
        textRight = 0f;
    }

    private boolean onText(float x, float y) {
        return textLeft <= textRight && x >= textLeft && x <= textRight
                && y >= textTop && y <= textBottom;
    }

    /** Arm the player pill's box: a tap inside it must never wake. */
    void playerBox(float l, float t, float r, float b) {
        playerLeft = l;
        playerTop = t;
        playerRight = r;
        playerBottom = b;
    }

    void noPlayerBox() {
        playerLeft = 1f;
        playerRight = 0f;
    }

    private boolean onPlayer(float x, float y) {
        return playerLeft <= playerRight && x >= playerLeft && x <= playerRight
                && y >= playerTop && y <= playerBottom;
    }

    /** The player gate: the player gestures only count while it is on. */
    void player(boolean loaded) {
        player = loaded;
    }

    /**
     * The dimensions must match the constructor's values exactly.
     */
    boolean sizedFor(float w, float h) {
        return w == width && h == height;
    }

    /**
     * This resets every per-touch flag except speedSteps, which keeps the last speed gesture's
     * count.
     */
    void down(float x, float y, long now) {
        downX = x;
        downY = y;
        downAt = now;
        moved = false;
        multi = false;
        dragged = false;
        widestDx = 0f;
    }

    /** A second finger joined; from here on the touch is a two-finger one. */
    void pointerDown(int pointerCount, float y) {
        if (pointerCount >= 2 && !multi) {
            multi = true;
            // The start point is recorded once per touch, when the second finger first arrives.
            twoStartY = y;
        }
    }

    /** A move while the touch is held: tracks the widest travel, and a
     *  two-finger downward slide starting in the media zone toggles
     *  play/pause once per touch. */
    Act move(int pointerCount, float x, float y, float meanY) {
        if (Math.abs(x - downX) > slop || Math.abs(y - downY) > slop) moved = true;
        widestDx = Math.max(widestDx, Math.abs(x - downX));
        // The drag runs from twoStartY to meanY, and downward is positive. The dragged flag stops a
        // second toggle within the same touch.
        if (player && multi && pointerCount >= 2 && !dragged
                && inMediaZone(twoStartY) && meanY - twoStartY >= drag) {
            dragged = true;
            return Act.PLAY_PAUSE;
        }
        return Act.NONE;
    }

    /** The touch ended: the gesture it was. */
    Act up(float x, float y, long now) {
        // The order matters. A 35% downward swipe cannot begin in the bottom 25% strip, so it
        // never collides with a slide there. A slide is under about 68 degrees of slant and a
        // speed swipe is at most 65 degrees, so those two never overlap either.
        if (swipedDown(x, y, now)) return Act.PLAYER;
        int slide = slidUpOrDown(x, y, now);
        // The mic slide needs no player. A downward slide with the player off drops to the tap
        // test, which rejects it as moved.
        if (slide < 0) return Act.MIC;
        if (slide > 0 && player) return Act.PLAYER_AWAY;
        if (player) {
            Act speed = speedSwipe(x, y, now);
            if (speed != Act.NONE) return speed;
        }
        // A tap: one finger, short, and never past the slop.
        boolean clean = !multi && !moved && now - downAt <= TAP_MS
                && !(Math.abs(x - downX) > slop)
                && !(Math.abs(y - downY) > slop);
        if (!clean) return Act.NONE;
        // The corners take precedence over the text and player boxes.
        if (inCorner(x, y)) return Act.WAKE;
        // A press and release on the words opens the live caption.
        if (onText(downX, downY) && onText(x, y)) return Act.CAPTION;
        // A tap on the player pill does nothing; elsewhere it wakes.
        return (player && onPlayer(downX, downY) && onPlayer(x, y)) ? Act.NONE : Act.WAKE;
    }

    /**
     * A quick, mostly vertical one-finger slide starting in the bottom strip
     * (outside the corners): -1 for up, 1 for down, 0 for neither.
     */
    private int slidUpOrDown(float x, float y, long now) {
        if (multi) return 0;
        if (now - downAt > SWIPE_MS) return 0;
        if (downY < height * (1f - MEDIA_ZONE)) return 0;
        if (inCorner(downX, downY)) return 0;
        float dy = y - downY;
        // For a height of 2000 the slide needs at least 160 px of vertical travel.
        if (Math.abs(dy) < height * PLAYER_SHARE) return 0;
        // The widest horizontal travel of the whole touch is used, so wandering sideways and
        // coming back still disqualifies. For dy of 200, the sideways travel must stay under 80.
        if (Math.max(widestDx, Math.abs(x - downX)) >= Math.abs(dy) * SWIPE_SLANT) return 0;
        return dy < 0 ? -1 : 1;
    }

    /** A quick, long, mostly vertical top-to-bottom swipe outside the corners. */
    private boolean swipedDown(float x, float y, long now) {
        if (multi) return false;
        if (now - downAt > SWIPE_MS) return false;
        if (inCorner(downX, downY)) return false;
        float dy = y - downY;
        // For a height of 2000 the swipe needs at least 700 px downward.
        return dy >= height * SWIPE_SHARE
                && Math.max(widestDx, Math.abs(x - downX)) < dy * SWIPE_SLANT;
    }

    /**
     * The speed gestures from the bottom strip: a diagonal up-right swipe for
     * faster, down-left for slower. Quick swipes only, inside 25..65 degrees,
     * and long enough that a tremor is never a speed change.
     */
    private Act speedSwipe(float x, float y, long now) {
        if (multi) return Act.NONE;
        if (now - downAt > SPEED_MS) return Act.NONE;
        if (downY < height * (1f - SPEED_ZONE)) return Act.NONE;
        if (inCorner(downX, downY)) return Act.NONE;
        float dx = x - downX;
        float dy = y - downY;
        double travel = Math.hypot(dx, dy);
        // For a width of 1000 the swipe needs at least 150 px of travel.
        if (travel < width * SPEED_TRAVEL) return Act.NONE;
        // Absolute values fold every direction into 0..90 degrees, where 0 is horizontal and 90 is
        // vertical. The direction comes from the signs below.
        double angle = Math.toDegrees(Math.atan2(Math.abs(dy), Math.abs(dx)));
        if (angle < SPEED_MIN_DEG || angle > SPEED_MAX_DEG) return Act.NONE;
        Act step = Act.NONE;
        // Screen y grows downward, so up-right has dy below 0. The up-left and down-right
        // diagonals return NONE.
        if (dx > 0 && dy < 0) step = Act.FASTER;
        else if (dx < 0 && dy > 0) step = Act.SLOWER;
        if (step != Act.NONE) {
            // With SPEED_MAX_STEPS at 1, this is always 1.
            speedSteps = Math.max(1,
                    Math.min(SPEED_MAX_STEPS, (int) (travel / (width * SPEED_TRAVEL))));
        }
        return step;
    }

    /** The step count of the last speed gesture (0 before any). */
    int speedSteps() {
        return speedSteps;
    }

    private boolean inMediaZone(float y) {
        return y >= height * (1f - MEDIA_ZONE);
    }

    private boolean inCorner(float x, float y) {
        // Only the top-right and bottom-right squares, each corner px on a side, count as corners.
        return x >= width - corner && (y <= corner || y >= height - corner);
    }
}
