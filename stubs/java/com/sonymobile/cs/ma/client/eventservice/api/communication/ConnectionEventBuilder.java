// Stand-in for the client platform's event service API: creates the connection events.
package com.sonymobile.cs.ma.client.eventservice.api.communication;

public final class ConnectionEventBuilder {

    private ConnectionEventBuilder() {
    }

    public static AbstractConnectionEvents createOnlineEvent() {
        return new AbstractConnectionEvents("Online") {
        };
    }

    public static OfflineEvent createOfflineEvent(OfflineEvent.Cause pCause) {
        return new OfflineEvent(pCause);
    }
}
