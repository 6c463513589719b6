package oracle.dbtools.rt.web;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.dispatch.DispatchableResourceType;
import oracle.dbtools.rt.authentication.SecurityConfig;
import oracle.dbtools.rt.authentication.SecurityConfigs;
import oracle.dbtools.rt.uri.URITemplate;
import oracle.dbtools.rt.uri.URITemplates;

/**
 *  This class holds metadata describing a built in request
 *  processing handler: its URI template, methods, security
 *  configuration, CORS and frame options.
 */
public class RequestHandlerMetaData {

    /**
     * Builder for RequestHandlerMetaData
     *
     */
    public static class Builder {
        /**
         * Defaults apply when the matching setter is never called: CORS on, framing denied, no
         * security config, no CSRF check.
         */
        private boolean corsEnabled = true;
        private FrameOptions frameOptions = FrameOptions.DENY;
        /**
         * Methods accumulate across calls to method(...) and the constructor, so duplicates are
         * kept as given.
         */
        private final List<CharSequence> methods = new ArrayList<CharSequence>();
        private final List<String> originsAllowed = new ArrayList<String>();
        private SecurityConfig securityConfig = SecurityConfigs.NONE;
        private final URITemplate uriTemplate;
        private boolean validateCSRFToken = false;


        /**
         * Methods passed here are added through method(...), so they join any added later rather
         * than being replaced.
         */
        private Builder(URITemplate uriTemplate, CharSequence... methods) {
            this.uriTemplate = uriTemplate;
            method(methods);
        }


        public RequestHandlerMetaData build() {
            // default to GET when no method was given
            if (methods.isEmpty()) {
                methods.add(HttpMethod.GET);
            }
            // Both lists are copied and wrapped unmodifiable, so later calls on this builder do
            // not change an already built instance.
            return new RequestHandlerMetaData(Collections.unmodifiableList(new ArrayList<CharSequence>(methods)), uriTemplate, securityConfig, validateCSRFToken,
                    Collections.unmodifiableList(new ArrayList<String>(originsAllowed)), corsEnabled, frameOptions);
        }


        /**
         * Set if the operation can be called cross (host/port) origin
         * 
         * @param corsEnabled
         *            true if the operation can be called cross (host/port) origin
         * @return the Builder instance to allow method chaining
         */
        public Builder corsEnabled(boolean corsEnabled) {
            this.corsEnabled = corsEnabled;
            return this;
        }


        /**
         * Set the FrameOptions to be used for this operation
         * 
         * @param frameOptions the FrameOptions to be used
         * @return the Builder instance to allow method chaining
         */
        public Builder frameOptions(FrameOptions frameOptions) {
            this.frameOptions = frameOptions;
            return this;
        }


        /**
         * Set the methods that may be used with the operation
         * 
         * @param methods the methods allowed
         * @return the Builder instance to allow method chaining
         */
        public Builder method(CharSequence... methods) {
            // Each call appends; calling method("GET") then method("POST") yields both GET and
            // POST.
            Iterables.add(this.methods, Iterables.iterable(methods));
            return this;
        }


        /**
         * Origins accumulate across calls in the order given, like method(...).
         */
        public Builder originsAllowed(String... originsAllowed) {
            Iterables.add(this.originsAllowed, Iterables.iterable(originsAllowed));
            return this;
        }


        /**
         * Set the SecurityConfig to be used for the operation
         *
         * @param securityConfig the SecurityConfig to be used
         * @return the Builder instance to allow method chaining
         */
        public Builder securityConfig(SecurityConfig securityConfig) {
            this.securityConfig = securityConfig;
            return this;
        }
        
        /**
         * Set if the operation should validate the CSRF token 
         * 
         * @param validateCSRFToken true if the operation should validate the CSRF token
         * @return the Builder instance to allow method chaining
         */
        public Builder validateCSRFToken(boolean validateCSRFToken) {
            this.validateCSRFToken = validateCSRFToken;
            return this;
        }
    }


    /**
     * The string is parsed into a URITemplate before the builder is created.
     */
    public static Builder builder(String uriTemplate, CharSequence... methods) {
        return new Builder(URITemplates.uriTemplate(uriTemplate), methods);
    }


    public static Builder builder(URITemplate uriTemplate, CharSequence... methods) {
        return new Builder(uriTemplate, methods);
    }


    /**
     * Returns true on the first supported method that matches; false when none do.
     */
    private boolean matches(CharSequence method) {
        boolean matches = false;
        for (CharSequence supported : methods) {
            matches = matches(supported, method);
            if (matches) {
                break;
            }
        }
        return matches;
    }


    private boolean matches(CharSequence supported, CharSequence method) {
        // Comparison ignores case, so a supported "GET" matches a request method "get".
        return supported.toString().equalsIgnoreCase(method.toString());
    }

    /**
     * Fields are final and set only in the constructor, which only the Builder calls.
     */
    private final boolean corsEnabled;
    private final FrameOptions frameOptions;
    private final Iterable<CharSequence> methods;
    private final Iterable<String> originsAllowed;
    private final SecurityConfig securityConfig;

    private final URITemplate uriTemplate;

    private final boolean validateCSRFToken;


    private RequestHandlerMetaData(Iterable<CharSequence> methods, URITemplate uriTemplate, SecurityConfig securityConfig, boolean validateCSRFToken, Iterable<String> originsAllowed, boolean corsEnabled,
            FrameOptions frameOptions) {
        this.methods = methods;
        this.uriTemplate = uriTemplate;
        this.securityConfig = securityConfig;
        this.validateCSRFToken = validateCSRFToken;
        this.originsAllowed = originsAllowed;
        this.corsEnabled = corsEnabled;
        this.frameOptions = frameOptions;
    }
    
    /**
     * Return if the operation can be called cross (host/port) origin
     *  
     * 
     * @return true if the operation can be called cross (host/port) origin
     */
    public boolean corsEnabled() {
        return corsEnabled;
    }

    /**
     * Return the FrameOptions to be used for this operation
     * 
     * @return the FrameOptions to be used
     */
    public FrameOptions frameOptions() {
        return frameOptions;
    }


    /**
     * Lists compare element by element in order, so the same methods added in a different order
     * make instances unequal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        RequestHandlerMetaData other = (RequestHandlerMetaData) obj;
        // Every field that hashCode uses is compared here, keeping equal instances' hashes equal.
        if (corsEnabled != other.corsEnabled) {
            return false;
        }
        // Frame options compare by identity, so this relies on FrameOptions values being single
        // instances.
        if (frameOptions != other.frameOptions) {
            return false;
        }
        if (methods == null) {
            if (other.methods != null) {
                return false;
            }
        }
        else if (!methods.equals(other.methods)) {
            return false;
        }
        if (originsAllowed == null) {
            if (other.originsAllowed != null) {
                return false;
            }
        }
        else if (!originsAllowed.equals(other.originsAllowed)) {
            return false;
        }
        if (securityConfig == null) {
            if (other.securityConfig != null) {
                return false;
            }
        }
        else if (!securityConfig.equals(other.securityConfig)) {
            return false;
        }
        if (uriTemplate == null) {
            if (other.uriTemplate != null) {
                return false;
            }
        }
        else if (!uriTemplate.equals(other.uriTemplate)) {
            return false;
        }
        if (validateCSRFToken != other.validateCSRFToken) {
            return false;
        }
        return true;
    }


    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the same values Boolean.hashCode uses for true and false.
        result = prime * result + (corsEnabled ? 1231 : 1237);
        result = prime * result + ((frameOptions == null) ? 0 : frameOptions.hashCode());
        // Hashing the list reads its current contents; the lists are copies taken at build, so
        // later builder calls do not change this hash.
        result = prime * result + ((methods == null) ? 0 : methods.hashCode());
        result = prime * result + ((originsAllowed == null) ? 0 : originsAllowed.hashCode());
        result = prime * result + ((securityConfig == null) ? 0 : securityConfig.hashCode());
        result = prime * result + ((uriTemplate == null) ? 0 : uriTemplate.hashCode());
        result = prime * result + (validateCSRFToken ? 1231 : 1237);
        return result;
    }


    /**
     * Check whether the request method and path are supported by this operation.
     * 
     * @param method the request method
     * @param requestPath path to potentially support
     * @return true if the method is supported and the path matches the URI template
     */
    public boolean matches(CharSequence method, String requestPath) {
        // The method is checked first; the template is only consulted when the method matches.
        return matches(method) && uriTemplate.matches(requestPath);
    }

    /**
     * Return the methods to be supported by the operation
     * 
     * @return the methods to be supported by the operation
     */
    public Iterable<CharSequence> methods() {
        // This is the unmodifiable list from build(), so callers cannot add methods through it.
        return methods;
    }


    /**
     * Return the origins allowed for the operation.
     * @return  the origins allowed for the operation.
     */
    public Iterable<String> originsAllowed() {
        // This is a read-only copy taken at build time, not the builder's list itself.
        return originsAllowed;
    }
    
    /**
     * Return the SecurityConfig to be used for the operation
     *
     * @return the SecurityConfig to be used
     */
    public SecurityConfig securityConfig() {
        return securityConfig;
    }


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("RequestHandlerMetaData [corsEnabled=");
        builder.append(corsEnabled);
        builder.append(", frameOptions=");
        builder.append(frameOptions);
        builder.append(", methods=");
        builder.append(methods);
        builder.append(", originsAllowed=");
        builder.append(originsAllowed);
        builder.append(", securityConfig=");
        builder.append(securityConfig);
        builder.append(", uriTemplate=");
        builder.append(uriTemplate);
        builder.append(", validateCSRFToken=");
        builder.append(validateCSRFToken);
        builder.append("]");
        return builder.toString();
    }


    /**
     * Every instance reports the same type regardless of its settings.
     */
    public DispatchableResourceType type() {
        return DispatchableResourceType.BUILT_IN_RESOURCE;
    }


    public URITemplate uriTemplate() {
        return uriTemplate;
    }


    /**
     * Return if the operation should validate the CSRF token 
     * 
     * @return true if the operation should validate the CSRF token
     */
    public boolean validateCSRFToken() {
        return validateCSRFToken;
    }
}
