// Stand-in for the client platform's event service: logs each event it is given.
package stubs;

import com.sonyericsson.cs.logging.LoggerInterface;
import com.sonyericsson.cs.logging.LoggingHandler;
import com.sonymobile.cs.ma.client.eventservice.api.AbstractEvent;
import com.sonymobile.cs.ma.client.eventservice.api.EventService;

public class EventServiceStub implements EventService {
    private static LoggerInterface aLogger = LoggingHandler.createLogger();

    @Override
    public void postEvent(AbstractEvent pEvent) {
        aLogger.info("Event posted: " + pEvent);
    }
}
