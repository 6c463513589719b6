package oracle.dbtools.common.resources;

/**
 * A tree of {@link Resource}s looked up by path.
 */
public interface Resources {

    /**
     * @return the resource at the path given by the key's text, or null when there is none
     */
    Resource get(Object key);

    /**
     * @return the resource at the path, or null when there is none
     */
    Resource get(String path);
}
