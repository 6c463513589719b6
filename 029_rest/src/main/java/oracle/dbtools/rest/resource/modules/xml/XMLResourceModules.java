package oracle.dbtools.rest.resource.modules.xml;

/**
 * Reads resource module definitions written in XML.
 */
public interface XMLResourceModules {
}
