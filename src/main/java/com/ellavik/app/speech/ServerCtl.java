package com.ellavik.app.speech;

/** The server a player's controls go to. */
final class ServerCtl {
    private ServerCtl() {}

    /** A server's origin and bearer token. */
    static final class Server {
        final String base;
        final String token;

        Server(String base, String token) {
            this.base = base;
            this.token = token;
        }
    }
}
