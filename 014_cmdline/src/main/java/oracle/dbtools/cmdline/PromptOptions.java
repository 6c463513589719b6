/*
 * Holds one choice of a numbered Prompt: the message shown beside its number and the settings
 * returned when it is picked. Builder.options turns a flat argument list into a map through
 * Maps.toMap and an immutable map builder.
 */
package oracle.dbtools.cmdline;

import java.util.Map;

import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * Support when a Prompt have options settings to choose from.
 *
 */
public class PromptOptions {
    private final Translatable message;
    private final Map<String, String> keyValueMap;

    private PromptOptions(Translatable translationMessage, Map<String, String> keyValueMap) {
        this.message = translationMessage;
        this.keyValueMap = keyValueMap;
    }

    public Translatable getMessage() {
        return message;
    }

    public Map<String, String> getOptions() {
        // Null when the builder's options method was never called; Prompt.Builder.addOption always
        // calls it.
        return keyValueMap;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Translatable message;
        private Map<String, String> keyValueMap;

        public PromptOptions build() {
            return new PromptOptions(message, keyValueMap);
        }

        public Builder options(String... keyValuePairs) {
            this.keyValueMap = Immutables.maps().builder().add(Maps.toMap(keyValuePairs)).build();
            return this;
        }
        
        public Builder message(Translatable translationMessage) {
            this.message = translationMessage;
            return this;
        }
       
    }
}
