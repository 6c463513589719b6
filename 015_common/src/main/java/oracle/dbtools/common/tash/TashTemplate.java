package oracle.dbtools.common.tash;

/**
 * A compiled text template: <code>{{name}}</code> inserts a value (HTML escaped;
 * <code>{{{name}}}</code> or <code>{{&amp;name}}</code> inserts it as is),
 * <code>{{#name}}...{{/name}}</code> renders its content once for a true value or once per item
 * of a list, <code>{{^name}}...{{/name}}</code> renders its content when the value is missing,
 * false or empty, <code>{{&gt; name}}</code> includes a partial template and
 * <code>{{! text}}</code> is a comment.
 */
public interface TashTemplate {

	/**
	 * Renders the template with values taken from the context: a map, a lookup, an associative
	 * array or the properties of a bean.
	 */
	String render(Object context);

	/**
	 * The source text of the template.
	 */
	@Override
	String toString();
}
