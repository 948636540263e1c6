package com.ellavik.app.speech;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Speech ownership across servers sharing one player. At most one server key
 * owns speech; a speaking frame from another key is HELD behind the owner,
 * never played, unless it carries a {take} op. The owner is released once the
 * player has stayed idle for RELEASE_MS, and the held frames are handed back
 * by {@link #release}.
 *
 * Pure state: every method is a decision over the current owner and the held
 * frames; callers apply the result to the player.
 */
public final class SpeechOwner {

    /** Deadline offset, in seconds, reported in the elsewhere view. */
    public static final long DEADLINE_S = 30;
    /** How long the player must stay idle before the owner is released. */
    public static final long RELEASE_MS = 3000;

    /** What to do with a speaking frame. */
    public enum Act {
        APPLY,   // owned, or unclaimed (a load assigns ownership)
        HOLD,    // another server owns speech: queue, don't apply
        TAKE     // a take: stop this player, apply, take ownership
    }

    private String owner;          // speaking key; null = no owner
    private long idleSince = -1;   // when the player went idle; -1 = not idle
    private final List<Held> pending = new ArrayList<>();   // held frames, arrival order

    /** A held speaking frame: which key, and its frame. */
    public static final class Held {
        public final String key;
        public final Map<String, Object> frame;
        Held(String key, Map<String, Object> frame) { this.key = key; this.frame = frame; }
    }

    /** Decide a speaking frame. Hold while another key owns or this key
     *  already has held frames — except a {take}, which drops this key's held
     *  frames and takes ownership. Otherwise apply; a frame with a load or a
     *  take assigns ownership. */
    public synchronized Act onFrame(String key, Map<String, Object> frame) {
        // A null key is the primary, "".
        if (key == null) key = "";
        Object ops = frame == null ? null : frame.get("ops");
        boolean take = has(ops, "take");
        // A key with frames already held is held again even if it owns speech or nobody does, so
        // its frames cannot overtake its own backlog.
        boolean block = (owner != null && !owner.equals(key)) || holding(key);
        if (block) {
            // A take throws away only this key's held frames; other keys' frames stay pending.
            if (take) { drop(key); owner = key; idleSince = -1; return Act.TAKE; }
            pending.add(new Held(key, frame));
            return Act.HOLD;
        }
        // Frames with neither a load nor a take apply without claiming ownership.
        if (has(ops, "load") || take) { owner = key; idleSince = -1; }
        return Act.APPLY;
    }

    /** One reading of the player's idle state. Returns true exactly when the
     *  player has been idle for RELEASE_MS and ownership was released. */
    public synchronized boolean onPlayer(boolean idle, long now) {
        if (owner == null) return false;      // nothing owned
        if (!idle) { idleSince = -1; return false; }
        // A single idle reading only starts the clock. For example, idle at 1000 and 2500 keeps
        // the owner, and a reading at 4000 releases it.
        if (idleSince < 0) { idleSince = now; return false; }   // first idle: start the clock
        if (now - idleSince >= RELEASE_MS) {  // still idle past the debounce
            owner = null; idleSince = -1;
            return true;
        }
        return false;
    }

    /** With no owner, hand back held frames. If any held frame loads, the key
     *  of the first such frame becomes the owner, and frames of other keys
     *  that also load stay held; all other frames are returned in arrival
     *  order. */
    public synchronized List<Held> release() {
        List<Held> out = new ArrayList<>();
        // Nothing is handed back while someone owns speech.
        if (owner != null || pending.isEmpty()) return out;
        String newOwner = null;
        for (Held h : pending) {                        // first held load in arrival order
            Object ops = h.frame == null ? null : h.frame.get("ops");
            if (has(ops, "load")) { newOwner = h.key; break; }
        }
        List<String> loaders = new ArrayList<>();
        for (Held h : pending)
            if (loads(h.key) && !loaders.contains(h.key)) loaders.add(h.key);
        Iterator<Held> it = pending.iterator();
        while (it.hasNext()) {
            Held h = it.next();
            // Other keys with loads stay held behind the new owner.
            if (newOwner != null && !h.key.equals(newOwner) && loaders.contains(h.key)) continue;
            out.add(h);
            it.remove();
        }
        // The owner is set before the caller applies the returned frames.
        if (newOwner != null) { owner = newOwner; idleSince = -1; }   // granted to the loader
        return out;
    }

    /** Drop a key's held frames, and release ownership if that key owned
     *  speech. Returns true when ownership was released. */
    public synchronized boolean forget(String key) {
        if (key == null) key = "";
        drop(key);
        if (owner != null && owner.equals(key)) { owner = null; idleSince = -1; return true; }
        return false;
    }

    /** The key that owns speech, or null. */
    public synchronized String owner() { return owner; }

    /** True when speech is owned by a key other than this one. */
    public synchronized boolean elsewhere(String key) {
        return owner != null && !owner.equals(key == null ? "" : key);
    }

    /** The number of load ops held for this key. */
    public synchronized int heldLoads(String key) {
        if (key == null) key = "";
        int n = 0;
        for (Held h : pending) {
            Object ops = h.frame == null ? null : h.frame.get("ops");
            if (!h.key.equals(key) || !(ops instanceof List<?>)) continue;
            for (Object o : (List<?>) ops)
                if (o instanceof Map && "load".equals(((Map<?, ?>) o).get("op"))) n++;
        }
        return n;
    }

    /**
     * This tells apart a key with an empty backlog from one still queued behind the owner.
     */
    private boolean holding(String key) {
        for (Held h : pending) if (h.key.equals(key)) return true;
        return false;
    }

    private boolean loads(String key) {
        for (Held h : pending) {
            if (!h.key.equals(key)) continue;
            Object ops = h.frame == null ? null : h.frame.get("ops");
            if (has(ops, "load")) return true;
        }
        return false;
    }

    private void drop(String key) {
        for (Iterator<Held> it = pending.iterator(); it.hasNext();)
            if (it.next().key.equals(key)) it.remove();
    }

    /** True when the ops list carries an op with this "op" value. */
    static boolean has(Object ops, String op) {
        if (!(ops instanceof List<?>)) return false;
        for (Object o : (List<?>) ops)
            if (o instanceof Map && op.equals(((Map<?, ?>) o).get("op"))) return true;
        return false;
    }
}
