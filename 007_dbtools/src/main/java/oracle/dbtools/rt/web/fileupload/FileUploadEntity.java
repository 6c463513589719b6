/*
 * Lets callers iterate over the parts of a multipart request entity in a for-each loop. Callers
 * test the entity with isMultipartContent, create the parser with fileUpload, and then iterate.
 * Each call to iterator() asks the commons-fileupload parser for an item iterator over the wrapped
 * entity. A parse failure becomes a bad-request error, and I/O failures, including those during
 * iteration, become internal errors.
 */
package oracle.dbtools.rt.web.fileupload;

import java.io.IOException;
import java.util.Iterator;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.rt.web.WebException;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;

public class FileUploadEntity extends FileUpload implements Iterable<FileItemStream> {
    private final EntityRequestContext entity;

    private FileUploadEntity(final Entity entity) {
        super();
        this.entity = new EntityRequestContext(entity);
    }

    @Override
    public Iterator<FileItemStream> iterator() {
        try {
            // The parser reads the request through the EntityRequestContext built in the
            // constructor.
            return new MultipartIterator(super.getItemIterator(this.entity));
        } catch (final FileUploadException e) {
            // The parser's message is reported under the reason key "multipart".
            throw WebException.badRequest(Reason.reason("multipart", new TranslatableMessage(e.getMessage())));
        } catch (final IOException e) {
            throw WebException.internalError(e);
        }
    }

    public static FileUploadEntity fileUpload(final Entity entity) {
        return new FileUploadEntity(entity);
    }

    /**
     * Returns true only when the "X-APEX-METHOD" header is "post" in any case and the Content-Type
     * starts with "multipart/". For example, POST with "Multipart/form-data; boundary=x" gives
     * true, while PUT, or POST with "application/json", gives false.
     */
    public static final boolean isMultipartContent(final Entity entity) {
        boolean isMultipart = false;
        EntityHeader header = entity.headers().header("X-APEX-METHOD");
        if (header != null && "post".equals(header.value().toLowerCase())) {
            header = entity.headers().header(HttpHeader.CONTENT_TYPE);
            if (header != null) {
                final String contentType = header.value();
                boolean isMultipartType = false;
                if (contentType != null && contentType.toLowerCase().startsWith("multipart/")) {
                    isMultipartType = true;
                }
                isMultipart = isMultipartType;
            }
        }
        return isMultipart;
    }

    /**
     * Adapts FileItemIterator, whose methods throw checked exceptions, to java.util.Iterator. Each
     * failure is rethrown as an internal-error web exception.
     */
    private final class MultipartIterator implements Iterator<FileItemStream> {
        private final FileItemIterator itemIterator;

        public MultipartIterator(final FileItemIterator itemIterator) {
            super();
            this.itemIterator = itemIterator;
        }

        public boolean hasNext() {
            try {
                return this.itemIterator.hasNext();
            } catch (final Exception e) {
                throw WebException.internalError(e);
            }
        }

        public FileItemStream next() {
            try {
                return this.itemIterator.next();
            } catch (final Exception e) {
                throw WebException.internalError(e);
            }
        }

        /**
         * Removing parts is not supported here, and calls are silently ignored rather than
         * throwing.
         */
        public void remove() {
            // No-op
        }
    }
}
