/*
 * JAXB binding of one resource template: pattern and priority are XML attributes, while etag and
 * the handler list are elements in the resource-template namespace. A template can also be made by
 * copying any XMLResourceTemplate, or through the Builder. Both routes keep handlers as Handler
 * instances: a handler that is already a Handler is reused as it is, and any other handler is
 * wrapped by new Handler(handler). The Builder collects the values and passes them to the private
 * constructor in build.
 */
package oracle.dbtools.rest.resource.modules.xml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType (XmlAccessType.FIELD)
@XmlRootElement (name="template", namespace="http://xmlns.oracle.com/apex/resource-template")
class Template implements XMLResourceTemplate {

	// JAXB calls this no-argument constructor and then fills the fields; handlers stays null when
	// no handler elements are present.
	Template () {
	}
	
	Template (XMLResourceTemplate template) {
		this (template.pattern (), template.priority (), template.etag (), new ArrayList<> ());
		for (XMLResourceHandler handler : template.handlers ()) {
			if (handler instanceof Handler) {
				handlers.add ((Handler) handler);
			}
			else {
				handlers.add (new Handler (handler));
			}
		}
	}

	private Template (String pattern, int priority, String etag, List<Handler> handlers) {
		this.pattern = pattern;
		this.priority = priority;
		this.etag = etag;
		this.handlers = handlers;
	}
	
	@Override
	public String etag () {
		return etag;
	}
	
	@Override
	public Iterable<? extends XMLResourceHandler> handlers () {
		// A null list is reported as an empty iterable, so callers can loop without a null check.
		return (null == handlers ? Collections.emptyList () : handlers);
	}
	
	@Override
	public String pattern () {
		return pattern;
	}
	
	@Override
	public int priority () {
		return priority;
	}

  // Two nulls count as equal; a null against a non-null value does not.
  private static boolean _equals (Object obj1, Object obj2) {
    if (null == obj1)
      return (null == obj2);
    return obj1.equals (obj2);
  }
  
  // Arrays.hashCode over the given values, in the order they are passed, with null treated as 0.
  private static int _hashCode (Object... values) {
    return Arrays.hashCode (values);
  }
	
	static class Builder implements XMLResourceTemplate.Builder {
		
		private String etag;
		
		Builder () {
		}
		
		/**
		 * Copies every field of the existing template. Handlers go through add, so any handler
		 * that is not a Handler gets wrapped.
		 */
		Builder (XMLResourceTemplate existing) {
		  this ();
			etag = existing.etag ();
			pattern = existing.pattern ();
			for (XMLResourceHandler handler : existing.handlers ())
				add (handler);
			priority = existing.priority ();
		}
		
		@Override
		public Builder add (Iterable<? extends XMLResourceHandler> handler) {
			for (XMLResourceHandler next : handler) {
				add (next);
			}
			return this;
		}

	  @Override
		public Builder add (XMLResourceHandler handler) {
	    if (handler instanceof Handler)
	      handlers.add ((Handler) handler);
	    else
	      handlers.add (new Handler (handler));
			return this;
		}
		
		@Override
		public XMLResourceTemplate build () {
			// The template gets the builder's own handler list, not a copy. Handlers added to this
			// builder after build therefore also show up in that template.
			return new Template (pattern, priority, etag, handlers);
		}
	
		@Override
		public boolean equals (Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// The builder can equal any XMLResourceTemplate, built or not. Handlers compare by
			// List.equals, so they match only when the other side returns a List with equal
			// elements in the same order.
			if (!(obj instanceof XMLResourceTemplate))
				return false;
			XMLResourceTemplate other = (XMLResourceTemplate) obj;
      if (!_equals (etag, other.etag ()))
        return false;
			if (!_equals (pattern, other.pattern ()))
				return false;
			if (!_equals (handlers, other.handlers ()))
				return false;
			// priority is autoboxed to Integer here, so equal ints compare equal.
			if (!_equals (priority, other.priority ()))
				return false;
			return true;
		}

		@Override
		public Builder etag (String etag) {
			this.etag = etag;
			return this;
		}
		
		@Override
		public int hashCode () {
			// Uses the same four fields as equals, keeping the two consistent.
			int result = _hashCode (etag, pattern, handlers, priority);
			return result;
		}

		@Override
		public Builder pattern (String pattern) {
			this.pattern = pattern;
			return this;
		}

		@Override
		public Builder priority (int priority) {
			this.priority = priority;
			return this;
		}

		@Override
		public String toString () {
			StringBuilder builder = new StringBuilder ();
			builder.append ("XMLResourceTemplateImpl [");
			builder.append ("etag=");
			builder.append (this.etag);
			builder.append ("pattern=");
			builder.append (this.pattern);
			builder.append ("handlers=");
			builder.append (this.handlers);
			builder.append ("priority=");
			builder.append (this.priority);
			builder.append ("]");
			return builder.toString ();
		}
		
		private final List<Handler> handlers = new ArrayList<> ();
		private String pattern;
		private int priority;
		
	}
	
	@XmlElement (namespace="http://xmlns.oracle.com/apex/resource-template")
	private String etag;
	
	@XmlAttribute
	private String pattern;
	
	@XmlElement (name="handler", namespace="http://xmlns.oracle.com/apex/resource-template")
	private List<Handler> handlers;
	
	@XmlAttribute
	private int priority;
	
}
