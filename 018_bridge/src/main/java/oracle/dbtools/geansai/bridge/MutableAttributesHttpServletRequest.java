/*
 * Wraps an immutable request so downstream code can set and remove attributes. Those attributes
 * live in a private map layered over the wrapped request's own attributes.
 */
package oracle.dbtools.geansai.bridge;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import oracle.dbtools.http.servlet.ImmutableHttpServletRequest;

/**
 * Provides an exported HttpServletRequest to support request scoped object exposure to the Geanie/Jersey framework.
 */
public class MutableAttributesHttpServletRequest extends HttpServletRequestWrapper implements HttpServletRequest {
    private final Map<String,Object> extraAttributes = new HashMap<>();

    public MutableAttributesHttpServletRequest(ImmutableHttpServletRequest request) {
        super(request);
    }

    @Override
    public Object getAttribute(String name) {

        // A locally set attribute shadows the wrapped request's attribute of the same name. A name
        // that is absent here, or mapped to null, falls back to the wrapped value.
        Object value = extraAttributes.get(name);
        if (value == null) {
            value = super.getAttribute(name);
        }

        return value;
    }

    @Override
    public Enumeration<String> getAttributeNames() {
        Enumeration<String> attributeNames = super.getAttributeNames();
        List<String> list = Collections.list(attributeNames);
        // A name present in both sources is listed twice.
        list.addAll(extraAttributes.keySet());
        return Collections.enumeration(list);
    }

    public void setAttribute(String name, Object value) {
        extraAttributes.put(name, value);
    }

    public void removeAttribute(String name) {
        // Removal touches only the local map, so an attribute of the wrapped request with that
        // name stays visible.
        extraAttributes.remove(name);
    }
}
