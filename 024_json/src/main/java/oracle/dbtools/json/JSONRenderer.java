package oracle.dbtools.json;

import java.io.Reader;

import javax.xml.namespace.QName;

/**
 * An interface for generating JSON output.
 *
 * <pre>
 * JSONRenderer render = ...;
 * render.start();
 *   render.name(new QName("empNo"));
 *   render.value(7369);
 *
 *   render.name(new QName("ename"));
 *   render.value("SMITH");
 *
 *   render.name(new QName("job"));
 *   render.value("CLERK");
 *
 *   render.name(new QName("mgr"));
 *   render.value(7902);
 *
 *   render.name(new QName("hiredate"));
 *   render.value("2010-12-17");
 *
 *   render.name(new QName("deptNo"));
 *   render.value(20);
 * render.end();
 * render.flush(true);
 * </pre>
 */
public interface JSONRenderer
{
    /**
     * Add a property name in the current JSON object
     *
     * @param name of the property
     */
    void name(final QName name);

    /**
     * Add a string value in the current JSON object or array
     *
     * @param value add a string property value or element in an array.
     */
    void value(final CharSequence value);

    /**
     * Add a numeric value in the current JSON object or array
     *
     * @param value add a numeric property value or element in an array.
     */
    void value(final Number value);

    /**
     * Add a boolean value in the current JSON object or array
     *
     * @param value add a Boolean property value or element in an array.
     */
    void value(final Boolean value);

    /**
     * Method to create and start a JSON document.
     */
    void start();

    /**
     * Method to create and start a new JSON array at the current position.
     */
    void startArray();

    /**
     * Method to end a JSON object or array.
     */
    void end();

    /**
     * Method to end a JSON array at the current position.
     */
    void endArray();

    /**
     * Add a text sequence. This could be a JSON property name, JSON string, etc.
     *
     * @param text add CDATA to the output. {@code null} values should be treated as empty text.
     */
    void text(final CharSequence text);

    /**
     * Method to flush the contents of this instance. This writes out any remaining output. The
     * underlying staging buffer is clear and the rendered output flushed to the output stream.
     *
     * @param close call {@code Closeable.close} on the output to free up resources.
     */
    void flush(boolean close);

    /**
     * Method to add a simple property to the current JSON object.
     *
     * @param name the property name
     * @param value the property value
     */
    void property(final QName name, final CharSequence value);

    /**
     * Render a large text value.
     *
     * @param clob character large object
     */
    void value(Reader clob);
}
