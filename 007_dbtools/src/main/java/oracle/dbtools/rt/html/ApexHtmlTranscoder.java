/*
 * Turns APEX HTML or XHTML entities into plain HTML and outputs it in pieces. apply wraps the body
 * in a pull reader whose element and text events go to HTMLWriter, which writes HTML into a
 * StringWriter. HTMLChunker advances the reader step by step and turns each nonempty piece of that
 * text into a UTF-8 byte chunk for ChunkedInputStream, and the headers get an HTML Content-Type.
 * HTMLWriter keeps two stacks, an element name and an is-HTML flag per open element, that must be
 * pushed and popped together.
 */
package oracle.dbtools.rt.html;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

import javax.xml.namespace.QName;

import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.AbstractIterator;
import oracle.dbtools.common.util.ChunkedInputStream;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.x3p.X3PAttribute;
import oracle.dbtools.common.x3p.X3PAttributes;
import oracle.dbtools.common.x3p.X3PFactory;
import oracle.dbtools.common.x3p.X3PHandler;
import oracle.dbtools.common.x3p.X3PReader;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.transcode.Transcoder;
import oracle.dbtools.rt.web.ContentTypes;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.rt.web.WebException;

/**
 * Convert APEX HTML or XHTML output to plain HTML. Only elements in the XHTML
 * namespace or in no namespace are written; empty tags and compact boolean
 * attributes are supported.
 *
 * 
 */
@Service
public class ApexHtmlTranscoder
    implements Transcoder
{

    @Override
    public Entity apply(Entity entity)
    {
        try
        {
            InputStream body = entity.body();
            EntityHeaders headers = entity.headers();

            return Entities.entity(transform(body), transform(headers));

        } catch (IOException e)
        {
            throw WebException.internalError(e);
        }
    }

    @Override
    public boolean canTransform(ContentType from, ContentType... to)
    {
        return from.matches(FROM) && ContentType.matches(TO, to);
    }

    private EntityHeaders transform(EntityHeaders headers)
    {
        return Entities.merge(headers, Entities.headers(HttpHeader.CONTENT_TYPE, ContentTypes.HTML));
    }

    private InputStream transform(InputStream body) throws IOException
    {

        // use a chunked input to avoid loading everything into memory
        X3PReader r = X3PFactory.newReader(body);

        // The chunker's constructor registers HTMLWriter as the reader's handler, so events reach
        // it only when the chunker calls next.
        return new ChunkedInputStream(new HTMLChunker(r));
    }

    /**
     * Attributes written as a bare name whatever their value, so checked="true" becomes checked.
     */
    private static final List<String> COMPACT_BOOLEAN = Arrays.asList(
														 "async",
														 "compact",
														 "nowrap",
														 "ismap",
														 "declare",
														 "noshade",
														 "checked",
														 "disabled",
														 "readonly",
														 "multiple",
														 "selected",
														 "noresize",
														 "defer",
														 "itemscope",
														 "scoped",
														 "reversed",
														 "pubdate",
														 "seamless",
														 "loop",
														 "autoplay",
														 "controls",
														 "required",
														 "autofocus",
														 "novalidate",
														 "formnovalidate",
														 "open",
														 "hidden");

    private static final ContentType[] FROM =
    {
     ContentTypes.APEX_HTML,
	ContentTypes.XHTML
    };

    /**
     * Void elements: their end tag is dropped, so <br></br> is written as <br>.
     */
    private static final List<String> NO_CLOSE_TAG = Arrays.asList(
														 "area",
														 "base",
														 "basefont",
														 "br",
														 "col",
														 "frame",
														 "hr",
														 "img",
														 "input",
														 "isindex",
														 "link",
														 "meta",
														 "param");

    /**
     * Text inside these elements is copied unescaped, so script code keeps its < and & characters.
     */
    private static final List<String> RAW_TEXT = Arrays.asList(
														 "script",
														 "style");

    private static final ContentType[] TO =
    {
     ContentTypes.HTML
    };
    private static final String XHTML_NS = "http://www.w3.org/1999/xhtml";

    private static class HTMLWriter
        implements X3PHandler
    {
    	private HTMLWriter(Writer writer)
    	{
    		this.writer = writer;
    	}

    	@Override
	public void characters(char[] ch, int start, int length)
	{
	    // Only the innermost element's flag counts; peek throws EmptyStackException if text
	    // arrives while no element is open.
	    if (isHtml())
	    {
	    	try
	    	{
	    		// Escaping outside script and style covers &, < and >, and leaves double quotes as
	    		// they are.
	    		if (RAW_TEXT.contains(names.peek()))
	    		{
	    			writer.write(ch, start, length);
	    		}
	    		else
	    		{
	    			escape(new String(ch, start, length), false);
	    		}
	    	} catch (IOException e)
	    	{
				throw WebException.internalError(e);
	    	}
	    }
	}

    	// Empty handler support
    	@Override
	public void endDocument() {}

    	@Override
	public void endElement(QName name)
	{
		String tag = name.getLocalPart();
	    // An end tag is written only when this element was written as HTML and is not a void
	    // element.
	    if (isHtml() && requiresCloseTag(tag))
	    {
	    	try
	    	{
	    		writer.append("</");
	    		writer.append(tag);
	    		writer.append(">");
	    	} catch (IOException e)
	    	{
				throw WebException.internalError(e);
	    	}
	    }
	    // Both stacks are popped no matter what, matching the two pushes in startElement, so they
	    // stay the same depth.
	    context.pop();
	    names.pop();
	}

    	@Override
	public void endPrefixMapping(String prefix) {}

    	@Override
	public void processingInstruction(String target, String data) {}

    	@Override
	public void skippedEntity(String name) {}

    	@Override
	public void startDocument() {}

    	@Override
	public void startElement(QName name, X3PAttributes atts)
	{
	    names.push(name.getLocalPart());
	    // Each element's own namespace decides, not its parent's, so an HTML element inside a
	    // foreign element is still written.
	    if (isHtml(name))
	    {
	    	context.push(Boolean.TRUE);
	    	try
	    	{
	    		writer.append("<");
	    		writer.append(name.getLocalPart());

	    		// Namespaced attributes, such as xml:lang, are left out completely.
	    		for (X3PAttribute att : atts)
	    		{
	    			// only transform attributes in no namespace
	    			if (att.getName().getNamespaceURI().isEmpty())
	    			{
	    				writer.append(" ");

						String key = att.getName().getLocalPart();
						String value = att.getValue();

	    				// Example: checked="x" gives " checked", while id="a&b" gives "
	    				// id=\"a&amp;b\"".
	    				if (compactBoolean(key))
	    				{
	    					writer.append(key);
	    				}
	    				else
						{
							// trivial text bracketing
							writer.append(key);
							writer.append("=");
							writer.append("\"");
							// Values sit inside double quotes, so quotes in them are escaped as
							// &quot;.
							escape(value, true);
							writer.append("\"");
						}
					}
	    		}
	    		// Every start tag ends with a plain ">", void elements included, not "/>".
	    		writer.append(">");
	    	} catch (IOException e)
	    	{
				throw WebException.internalError(e);
	    	}
	    }
	    else
	    {
	    	// Foreign elements push FALSE, so their own text and end tag are dropped.
	    	context.push(Boolean.FALSE);
	    }
	}

    	@Override
	public void startPrefixMapping(String prefix, String uri) {}

    	private boolean compactBoolean(String attributeName)
    	{
    		return COMPACT_BOOLEAN.contains(attributeName);
    	}

    	/**
    	 * Escapes &, < and >; a double quote becomes &quot; only when attribute is true, so a"<b
    	 * in an attribute is written as a&quot;&lt;b.
    	 */
    	private void escape(String value, boolean attribute) throws IOException
    	{
    		for (int i = 0; i < value.length(); i++)
    		{
    			char c = value.charAt(i);
    			switch (c)
    			{
    			case '&':
    				writer.append("&amp;");
    				break;
    			case '<':
    				writer.append("&lt;");
    				break;
    			case '>':
    				writer.append("&gt;");
    				break;
    			case '"':
    				writer.append(attribute ? "&quot;" : "\"");
    				break;
    			default:
    				writer.append(c);
    			}
    		}
    	}

    	private boolean isHtml()
    	{
    		return context.peek();
    	}

    	private boolean isHtml(QName name)
    	{
    		return XHTML_NS.equals(name.getNamespaceURI()) || name.getNamespaceURI().isEmpty();
    	}

    	private boolean requiresCloseTag(String localPart)
    	{
    		return !NO_CLOSE_TAG.contains(localPart);
    	}

    	private final Stack<Boolean> context = new Stack<Boolean>();
    	private final Stack<String> names = new Stack<String>();
		private final Writer writer;
    }

    /**
     * Each chunk holds only the text written since the previous chunk, so output leaves in pieces
     * rather than as one document.
     */
    private static final class HTMLChunker
        extends AbstractIterator<byte[]>
        implements ChunkedInputStream.Chunker
    {
		HTMLChunker(X3PReader r)
		{
			this.r = r;
			this.text = new StringWriter();
	    	this.w = new HTMLWriter(text);

			// register the html writer
			r.setHandler(w);
		}

		// close the real stream
		@Override
		public void close() throws IOException
		{
			Closeables.close(r);
		}

		@Override
		protected byte[] advance()
		{
			try
			{
				byte[] chunk = null;
				boolean empty = true;
				boolean more = true;
				// keep reading until some output is produced or the input ends
			    while (empty && more)
			    {
			    	// next sends handler events into text, and a false result ends the loop even
			    	// when nothing was written.
			    	more = r.next();

			        text.flush();

			        byte[] written = text.toString().getBytes(Charset.forName("UTF-8"));
			        empty = written.length == 0;

			    	if (!empty)
					{
						// The buffer is cleared after copying; without this, every later chunk
						// would repeat the earlier output.
						chunk = written;

					    // reset buffer
					    text.getBuffer().delete(0, text.getBuffer().length());
					}
			    }

			    // chunk stays null when the input ended and this call wrote nothing.
			    return chunk;
			}
			catch (IOException e)
			{
				throw WebException.internalError(e);
			}
	    }

		private final X3PReader r;
	    private final HTMLWriter w;
	    private final StringWriter text;
	}

}
