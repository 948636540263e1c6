package com.ellavik.app;

import java.util.ArrayList;
import java.util.List;

/**
 * Notice cards: one card per session, newest first. A vanished item dims
 * its card instead of deleting it.
 */
final class NoticeStack {
    static final int MAX = 3;

    static final class Item {
        final String session;
        final String text;

        Item(String session, String text) {
            // Null becomes "" so later equals and isEmpty calls need no null checks. Trimming
            // makes whitespace-only text count as empty.
            this.session = session == null ? "" : session;
            this.text = text == null ? "" : text.trim();
        }
    }

    static final class Card {
        final String session;
        final String text;
        boolean dim;

        Card(String session, String text) {
            this.session = session;
            this.text = text;
        }
    }

    private final List<Card> cards = new ArrayList<>();

    /**
     * Reconcile against the current items: a new session or changed text
     * puts a bright card at the front, an unchanged one brightens, a vanished
     * one dims, the opened session's card is dropped, and at most MAX cards
     * are kept.
     */
    void live(List<Item> items, String openedSession) {
        // Walking backwards and inserting at index 0 keeps the items' order among new cards. New
        // items A, B give [A, B].
        for (int i = items.size() - 1; i >= 0; i--) {
            var item = items.get(i);
            // Items without a session or text add no card, and they do not keep a card bright.
            if (item.session.isEmpty() || item.text.isEmpty()) continue;
            int at = find(item.session);
            // A card whose text is unchanged keeps its position. Only changed or new text moves to
            // the front.
            if (at >= 0 && cards.get(at).text.equals(item.text)) {
                cards.get(at).dim = false;
                continue;
            }
            if (at >= 0) cards.remove(at);
            cards.add(0, new Card(item.session, item.text));
        }
        // A card dims when no item for its session has text. Dimmed cards stay until opened() or
        // the MAX trim removes them.
        for (var card : cards) {
            boolean present = false;
            for (var item : items) {
                if (item.session.equals(card.session) && !item.text.isEmpty()) present = true;
            }
            if (!present) card.dim = true;
        }
        // The opened card is dropped before trimming, so it does not push another card out.
        // Trimming removes from the back, which holds the oldest cards.
        opened(openedSession);
        while (cards.size() > MAX) cards.remove(cards.size() - 1);
    }

    /** Drops the card of the opened session. */
    void opened(String session) {
        if (session != null && !session.isEmpty()) {
            int at = find(session);
            if (at >= 0) cards.remove(at);
        }
    }

    void clear() {
        cards.clear();
    }

    List<Card> cards() {
        // The list is copied, but the Card objects are shared, so their dim flags are the live
        // ones.
        return new ArrayList<>(cards);
    }

    boolean anyBright() {
        for (var card : cards) if (!card.dim) return true;
        return false;
    }

    boolean isEmpty() {
        return cards.isEmpty();
    }

    private int find(String session) {
        // Sessions in cards are unique because live() removes a session's card before adding a new
        // one, so the first match is the only match.
        for (int i = 0; i < cards.size(); i++) if (cards.get(i).session.equals(session)) return i;
        return -1;
    }
}
