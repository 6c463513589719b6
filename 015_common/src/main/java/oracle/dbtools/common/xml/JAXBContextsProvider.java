/*
 * Caches JAXB contexts keyed by the exact list of classes passed, so a second call with the same
 * classes in the same order gets back the stored context.
 */
package oracle.dbtools.common.xml;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Makes JAXB contexts, keeping each one for reuse, since a context is costly to make.
 */
@Provides(JAXBContextsProvider.class)
public class JAXBContextsProvider {

    @Inject
    public JAXBContextsProvider() {
    }

    public JAXBContext context(final Class<?>... types) throws JAXBException {
        // The array is cloned so a caller changing it later cannot alter a stored key; order
        // counts, so (A, B) and (B, A) get two contexts.
        final List<Class<?>> key = Arrays.asList(types.clone());
        JAXBContext context = contexts.get(key);
        if (context == null) {
            context = JAXBContext.newInstance(types);
            // On a race both threads build a context; putIfAbsent keeps the first in the map.
            contexts.putIfAbsent(key, context);
        }
        return context;
    }

    private final ConcurrentHashMap<List<Class<?>>, JAXBContext> contexts = new ConcurrentHashMap<>();
}
