// Stand-in for the client platform's event service API: the client lost its server.
package com.sonymobile.cs.ma.client.eventservice.api.communication;

public class OfflineEvent extends AbstractConnectionEvents {
    public enum Cause {
        Connection_Lost
    }

    private final Cause aCause;

    OfflineEvent(Cause pCause) {
        super("Offline");
        aCause = pCause;
    }

    @Override
    public String toString() {
        return getLabel() + " (" + aCause + ")";
    }
}
