// Stand-in for the client platform's event service API: the base of all events.
package com.sonymobile.cs.ma.client.eventservice.api;

public abstract class AbstractEvent {
}
