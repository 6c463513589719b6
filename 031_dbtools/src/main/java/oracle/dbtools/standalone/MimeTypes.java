/*
 * Builds one shared Jetty MimeTypes instance when the class loads and adds mappings read from a
 * "mime.types" resource beside this class. It exposes lookup by file name as well as the instance
 * itself.
 */
package oracle.dbtools.standalone;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Mime Types Util
 */
class MimeTypes {

  /**
   * Matches lines whose first character is '#'.
   */
  private static final String COMMENT = "^#.*$";

  /**
   * @return mime types via the standard extension lookup
   */
  static String get(String file) {
    // A null file name yields null without a lookup.
    String type = null;
    if (null != file) {
      type = MIME_TYPES.getMimeByExtension(file);
    }
    return type;
  }

  /**
   * @return Jetty mime types
   */
  static org.eclipse.jetty.http.MimeTypes jettyMimeTypes() {
    return MIME_TYPES;
  }

  private static void close(Closeable... closeables) {
    for (Closeable closeable : closeables) {
      if (null != closeable) {
        try {
          closeable.close();
        } catch (IOException ignore) {
        }
      }
    }
  }

  /**
   * Declared before the static block because static initializers run in textual order.
   */
  private static final org.eclipse.jetty.http.MimeTypes MIME_TYPES = new org.eclipse.jetty.http.MimeTypes();
  static {
    // Load from mime.types
    try {
      InputStream in = MimeTypes.class.getResourceAsStream("mime.types");
      try {
        if (null != in) {
          BufferedReader reader = new BufferedReader(new InputStreamReader(in, SSHA.UTF8));
          try {
            // A blank line splits into a single empty segment and is skipped by the length check.
            for (String mime = reader.readLine(); null != mime; mime = reader.readLine()) {
              if (!mime.matches(COMMENT)) {
                //   mime/type ext ext .. ext
                String[] segments = mime.split("\\s+");
                if (segments.length > 1) {
                  String type = segments[0];
                  for (int i = 1; i < segments.length; ++i) {
                    // Extensions are lowercased, so "text/html htm HTML" maps both "htm" and
                    // "html".
                    String extension = segments[i].trim().toLowerCase();
                    if (!extension.isEmpty()) {
                      MIME_TYPES.addMimeMapping(extension, type);
                    }
                  }
                } 
              }
            }
          } finally {
            close(reader);
          }
        }
      } finally {
        // Runs even when no reader was created; close ignores null and any IOException.
        close(in);
      }
    } catch (IOException ignore) {
      // TODO initliza static block with IOException exception?
    }
  }
  
  
}
