/*
 * Wraps a path and a URL as a Resource: path() reports the stored path, and inputStream() opens a
 * new connection to the URL on every call, so each caller receives its own stream and must close
 * it.
 */
package oracle.dbtools.sdw.resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import oracle.dbtools.common.resources.Resource;

class FileSystemResource implements Resource
{
    private final String path;
    private final URL url;
    
    FileSystemResource(String path, URL url)
    {
        this.path = path;
        this.url = url;
    }
    
    @Override
    public InputStream inputStream() throws IOException
    {
        final URLConnection urlConnection = url.openConnection();
        // Disables URL caching so that each read returns the content as it is now, not a cached
        // copy.
        urlConnection.setUseCaches(false);
        
        final InputStream is = urlConnection.getInputStream();
        return is;
    }

    @Override
    public String path()
    {
        return path;
    }
    
    @Override
    public String toString()
    {
        final StringBuilder builder = new StringBuilder();
        builder.append("FileSystemResource [path=");
        builder.append(path);
        builder.append(", url=");
        builder.append(url);
        builder.append("]");
        return builder.toString();
    }
}
