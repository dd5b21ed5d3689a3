// Stand-in for the client platform's event service API.
package com.sonymobile.cs.ma.client.eventservice.api;

public interface EventService {
    void postEvent(AbstractEvent pEvent);
}
