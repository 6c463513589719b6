/*
 * Builds generator metadata from a script given in XML form. The XML recognizer reads the metadata
 * together with the SQL dependencies and the request. The first SQL statement of the resulting
 * script then becomes the content of a modified copy of that metadata.
 */
package oracle.dbtools.rest.resource.generator;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.rest.script.InputRecognitionException;
import oracle.dbtools.rest.script.InputRecognizer;
import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.script.XMLRecognizer;
import oracle.dbtools.rest.script.model.Script;

public class XMLResourceUtility {
    
    public static ResourceGeneratorMetadata createMetadataFromScriptXML(ResourceGeneratorMetadata metadata, SQLDependencies sqlDeps, HttpServletRequest request) throws InputRecognitionException {
        
        InputRecognizer inputRecognizer = new XMLRecognizer(metadata, sqlDeps, request);
        
        // A recognition failure surfaces as InputRecognitionException from this point, before any
        // new metadata is built.
        Script script = inputRecognizer.getScript();
        
        return metadata.modify().content(script.getFirstSQLStatement()).build();
    }
}
