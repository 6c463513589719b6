/*
 * Holds handler content that is plain text: the kind is always TEXT, text() returns the string
 * captured at construction, and xml() always returns null, so callers must check contentKind
 * before reading.
 */
package oracle.dbtools.rest.resource.generator;

import java.util.Objects;

import oracle.dbtools.rest.resource.modules.ResourceHandlerContent;

import org.w3c.dom.Document;

/**
 * Text resource handler content
 */
public class TextResourceHandlerContent implements ResourceHandlerContent {

    private final String text;

    /**
     * Create a new resource handler content
     * 
     * @param text
     *            the text
     */
    public TextResourceHandlerContent(CharSequence text) {

        // Null text is rejected with NullPointerException; any other sequence is copied to a
        // String once, here.
        Objects.requireNonNull(text);
        this.text = text.toString();
    }

    @Override
    public ContentKind contentKind() {

        return ContentKind.TEXT;
    }

    @Override
    public String text() throws IllegalStateException {

        return text;
    }

    @Override
    public Document xml() {

        return null;
    }
}
