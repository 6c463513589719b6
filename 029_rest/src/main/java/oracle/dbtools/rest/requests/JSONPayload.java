/*
 * Reads a JSON request body into a map of fields by passing each reader event to a payload
 * unmarshal handler built with the map factory and the optional per-parameter handler builders.
 * Reading stops at the first event the handler reports as produced, rejected or finished. An
 * IllegalStateException during reading becomes a BadRequestException whose reason is keyed "json"
 * and carries the exception message.
 */
package oracle.dbtools.rest.requests;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.immutables.ImmutableList;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Maps;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.json.marshal.JSONParameterUnmarshalEventHandler;
import oracle.dbtools.json.marshal.JSONUnmarshalEventHandler;
import oracle.dbtools.plugin.api.json.JSONReader;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.rest.requests.marshal.JSONPayloadUnmarshalEventHandlerImpl;

class JSONPayload {

    private final JSONStreams          json;
    private final Maps                 maps;
    private final ImmutableList<JSONParameterUnmarshalEventHandler.Builder>                  parameterHandlerBuilders;

    JSONPayload(JSONStreams json, Maps maps, ImmutableList<JSONParameterUnmarshalEventHandler.Builder> parameterHandlerBuilders) {
        this.json = json;
        this.maps = maps;
        this.parameterHandlerBuilders = parameterHandlerBuilders;
    }

    /**
     * Leaves parameterHandlerBuilders null, and that null is passed as is to the handler builder
     * in read.
     */
    JSONPayload(JSONStreams json, Maps maps) {
        this(json, maps, null);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> read(InputStream body) throws IOException, BadRequestException {
        ImmutableMap.Builder<String, Object> fields = maps.builder();

        // try-with-resources closes the reader on every exit, including the returns inside the
        // loop.
        try (JSONReader jsonReader = json.jsonReader(body)) {
            // A new handler is built on each call, so no parse state carries from one body to the
            // next.
            final JSONUnmarshalEventHandler unmarshalHander = JSONPayloadUnmarshalEventHandlerImpl.builder()
                            .maps(maps)
                            .parameterHandlerBuilders(parameterHandlerBuilders)
                            .build();
            while (jsonReader.hasNext()) {
                final JSONUnmarshalEventHandler.Acceptance acceptance =  unmarshalHander.accept(jsonReader.next());
                switch(acceptance) {
                // PRODUCED swaps in the handler's result builder and falls through to return it;
                // REJECTED and FINISHED return the initial builder from maps, which is still empty
                // because only PRODUCED replaces it.
                case PRODUCED:
                    fields = (ImmutableMap.Builder<String, Object>) unmarshalHander.getResult();
                case REJECTED:
                case FINISHED:
                    return fields.build();
                default:
                    break;
                }
            }
        } catch (IllegalStateException e) {
            throw new BadRequestException(e, Reason.reason("json", new TranslatableMessage(e.getMessage())));
        }

        // Reached only when events run out before any terminal acceptance, which yields an empty
        // map.
        return fields.build();
    }
}
