package oracle.dbtools.http.servlet;

import java.time.Clock;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.mime.ContentTypesProvider;
import oracle.dbtools.common.timing.Clocks;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Provides services used by the {@link HttpRequests} class at start up.
 */
public interface HttpRequestsBootstrap {

    /** Provides the Content Types singleton. */
    @Provides
    public static final ContentTypes CONTENT_TYPES = ContentTypesProvider.getInstance();

    /** Provides the Responses singleton. */
    @Provides
    public static final HttpResponses RESPONSES = HttpResponses.getInstance();

    /** Provides the Requests singleton. */
    @Provides
    public static final HttpRequests REQUESTS = HttpRequests.getInstance();

    /** Provides the default clock. */
    @Provides
    public static final Clock CLOCK = Clocks.defaultClock();
}
