/*
 * Pure rules that turn a ticket's session list into tray changes. rows parses the JSON into Row
 * values, notifies picks the states that ask for the user, and tag names each session's
 * notification. plan compares the rows of the last ticket with the current ones and lists what to
 * post and what to withdraw. NotifyService keeps the last rows for each listener and carries out
 * the plan.
 */
package com.ellavik.app;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pure rules for the per-session notifications: the rows a ticket carries, which of them ask for
 * the user, and what changes in the tray when the rows change.
 */
final class NotifyRules {
    private NotifyRules() {}

    /** One session as the server lists it; state is approval, working or waiting. */
    static final class Row {
        final String session;
        final String state;
        final String title;
        final String text;
        /** Epoch ms of the session's latest turn. */
        final long at;

        Row(String session, String state, String title, String text, long at) {
            this.session = session;
            this.state = state;
            this.title = title;
            this.text = text;
            this.at = at;
        }
    }

    /** The rows of a ticket's "sessions"; entries without a session are dropped. */
    static List<Row> rows(JSONArray sessions) {
        List<Row> out = new ArrayList<>();
        for (int i = 0; sessions != null && i < sessions.length(); i++) {
            JSONObject o = sessions.optJSONObject(i);
            // Entries that are not objects, or that have an empty session, are skipped.
            if (o == null || o.optString("session").isEmpty()) continue;
            // A row without a state counts as "waiting" and so notifies. A missing title or text
            // is "", and a missing at is 0.
            out.add(new Row(o.optString("session"), o.optString("state", "waiting"), o.optString("title"),
                o.optString("text"), o.optLong("at")));
        }
        return out;
    }

    /** Sessions waiting for the user, or for the user's approval, get a notification. */
    static boolean notifies(Row r) {
        return "waiting".equals(r.state) || "approval".equals(r.state);
    }

    /** The notification tag of a session. */
    static String tag(String session) {
        // Every session notification shares one id, so this tag alone tells them apart; for
        // example, "abc" becomes "session:abc".
        return "session:" + session;
    }

    static final class Plan {
        final List<Row> post = new ArrayList<>();
        final List<String> withdraw = new ArrayList<>();
    }

    /**
     * From the rows last seen to the rows now: a notifying row that is new or changed is posted,
     * and a session last seen notifying that no longer does, or is gone, is withdrawn.
     */
    static Plan plan(List<Row> lastSeen, List<Row> now) {
        Plan p = new Plan();
        Map<String, Row> seen = new HashMap<>();
        // If a session appears twice in lastSeen, its later row wins.
        for (Row r : lastSeen) seen.put(r.session, r);
        for (Row r : now) {
            // Removing each matched row leaves in seen only the sessions that are gone from now. A
            // session repeated in now finds nothing the second time and counts as new.
            Row before = seen.remove(r.session);
            if (notifies(r)) {
                // A change of state, title or text reposts, for example waiting to approval. A
                // change of at alone does not.
                if (before == null || !notifies(before) || !r.state.equals(before.state)
                    || !r.text.equals(before.text) || !r.title.equals(before.title)) p.post.add(r);
            } else if (before != null && notifies(before)) {
                p.withdraw.add(r.session);
            }
        }
        // A vanished session is withdrawn only if its last row notified.
        for (Row gone : seen.values()) if (notifies(gone)) p.withdraw.add(gone.session);
        return p;
    }
}
