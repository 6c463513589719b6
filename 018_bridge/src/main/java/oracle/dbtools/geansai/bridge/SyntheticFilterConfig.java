/*
 * Provides a FilterConfig assembled in code. A Builder gathers a name, a servlet context and init
 * parameters, and build hands them to a new instance, which copies the parameters into its own
 * sorted map. modify goes the other way: it seeds a new Builder with this instance's values, so a
 * variant can be built while the original stays unchanged.
 */
package oracle.dbtools.geansai.bridge;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;

/**
 * FilterConfig built in code, used to configure the Jersey filter without a web.xml.
 */
class SyntheticFilterConfig implements FilterConfig {
    private final Map<String,String> initParameters;
    private final String name;
    private final ServletContext servletContext;

    private SyntheticFilterConfig(String name, ServletContext servletContext, Map<String,String> initParameters) {
        this.name = name;
        this.servletContext = servletContext;
        // Because of the copy, later initParameter calls on the same Builder do not change configs
        // already built.
        this.initParameters = new TreeMap<String,String>(initParameters);
    }

    public String getFilterName() {
        return name;
    }

    public String getInitParameter(String name) {
        return initParameters.get(name);
    }

    public Enumeration<String> getInitParameterNames() {
        // Names come out in sorted order because the map is a TreeMap. The enumeration reads the
        // live key set.
        return new IterableEnumeration<String>(initParameters.keySet());
    }

    public ServletContext getServletContext() {
        return servletContext;
    }

    /**
     * Adapts an Iterator to Enumeration. nextElement throws NoSuchElementException after the last
     * element, as Iterator.next does.
     */
    private final class IterableEnumeration<T> implements Enumeration<T> {
        private final Iterator<T> iter;

        public IterableEnumeration(Iterable<T> iterable) {
            this.iter = iterable.iterator();
        }

        public boolean hasMoreElements() {
            return iter.hasNext();
        }

        public T nextElement() {
            return iter.next();
        }
    }

    public Builder modify() {
        Builder b = new Builder(name, servletContext);
        for (Map.Entry<String,String> entry : initParameters.entrySet()) {
            b.initParameter(entry.getKey(), entry.getValue());
        }

        return b;
    }

    public static class Builder {
        private final Map<String,String> initParameters = new TreeMap<String,String>();
        private String name;
        private ServletContext servletContext;

        Builder(String name, ServletContext servletContext) {
            this.name = name;
            this.servletContext = servletContext;
        }

        public SyntheticFilterConfig build() {
            return new SyntheticFilterConfig(name, servletContext, initParameters);
        }

        /**
         * A repeated name replaces the earlier value. A null name fails because the TreeMap cannot
         * compare it.
         */
        public Builder initParameter(String name, String value) {
            initParameters.put(name, value);
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder servletContext(ServletContext servletContext) {
            this.servletContext = servletContext;
            return this;
        }
    }

    public static Builder builder(String name, ServletContext servletContext) {
        return new Builder(name, servletContext);
    }
}
