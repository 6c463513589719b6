/*
 * Supplies the application-wide Guava EventBus, which logs subscriber failures instead of passing
 * them on.
 */
package oracle.dbtools.events;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.SubscriberExceptionContext;
import com.google.common.eventbus.SubscriberExceptionHandler;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * A container-managed singleton event bus.
 */
@ApplicationScoped
@Provides(EventBus.class)
public class EventBusProvider extends EventBus {

	@Inject
	public EventBusProvider (Log log) {
		super(new SubscriberExceptionHandler () {
			@Override
			public void handleException (Throwable exception, SubscriberExceptionContext context) {
				// Logs at severe level and swallows the exception, so one failing subscriber does
				// not stop the event from reaching the other subscribers.
				log.severe(exception);
			}
		});
	}
}
