// Stand-in for the client platform's event service API: the base of the connection events.
package com.sonymobile.cs.ma.client.eventservice.api.communication;

import com.sonymobile.cs.ma.client.eventservice.api.AbstractEvent;

public abstract class AbstractConnectionEvents extends AbstractEvent {
    private final String aLabel;

    protected AbstractConnectionEvents(String pLabel) {
        aLabel = pLabel;
    }

    public String getLabel() {
        return aLabel;
    }

    @Override
    public String toString() {
        return aLabel;
    }
}
