/*
 * Gives a request's form parameters without losing its body. For a POST whose content type matches
 * form data, the body is read fully into text, parsed into decoded parameters, and replaced by a
 * fresh stream over the same text, so later readers still get the content. Any other request keeps
 * its original stream and gets an empty parameter map. formBody reuses the instance a request
 * already carries through HasFormBody, because reading the original stream consumes it.
 */
package oracle.dbtools.http.servlet;

import java.io.IOException;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.http.HttpMethod;

class FormBody
{
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("FormBody [isForm=");
        builder.append(isForm);
        builder.append(", parameters=");
        builder.append(parameters);
        builder.append(", body=");
        builder.append(body);
        builder.append("]");
        return builder.toString();
    }

    private FormBody(HttpServletRequest request)
    {
        // getInputStream is called for every request, form or not, before the method and content
        // type are examined.
        this(request.getMethod(), request.getContentType(), body(request));
    }

    private FormBody(String method, String contentType, ServletInputStream body)
    {
        try
        {
            ImmutableMultiMap<String, String> parameters = Immutables.multiMaps().empty();
            boolean isForm = false;
            // Only POST is considered. Other methods never have their body read or parsed, even
            // with a form content type.
            if (HttpMethod.POST.equals(method))
            {
                ContentType requestContentType = ContentType.contentType(contentType);
                // A content type that yields null, for example a missing header, counts as not a
                // form.
                if (requestContentType != null && requestContentType.matches(ContentTypes.FORM_DATA))
                {
                    isForm = true;
                }
            }
    
            if (isForm)
            {
                String text = StreamCopy.string(body);
                parameters = FORM_DATA.parse(true, text);
                // Replaces the consumed stream with one over the text just read, so body() still
                // returns the full content.
                body = ServletInStream.servletStream(StreamCopy.toInputStream(text));
            }
    
            this.isForm = isForm;
            this.body = body;
            this.parameters = parameters;
        } catch (IOException e)
        {
            // IO failures while reading the body surface as an unchecked RuntimeException wrapping
            // the cause.
            throw new RuntimeException(e);
        }
    }

    ServletInputStream body()
    {
        return body;
    }

    ImmutableMultiMap<String, String> parameters()
    {
        return parameters;
    }

    static FormBody formBody(HttpServletRequest request)
    {
        if (request instanceof HasFormBody)
        {
            return ((HasFormBody)request).formBody();
        }

        return new FormBody(request);
    }

    static FormBody formBody(String method, String contentType, ServletInputStream body)
    {
        return new FormBody(method, contentType, body);
    }

    private static ServletInputStream body(HttpServletRequest request)
    {
        try
        {
            return request.getInputStream();
        } catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    private final ServletInputStream body;
    /**
     * Set once in the constructor; within this class it is read only by toString.
     */
    private boolean isForm;

    private final ImmutableMultiMap<String, String> parameters;
    private static final FormData FORM_DATA = new FormData();
}
