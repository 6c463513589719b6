package oracle.dbtools.rest.resource.modules.xml;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * JAXB adapter that trims leading and trailing whitespace from a string value in both directions
 * and passes null through unchanged.
 */
public class XMLElementWhitespaceTrimmer extends XmlAdapter<String, String> {

  @Override
  public String unmarshal(String v) throws Exception {
    return null == v ? null : v.trim();
  }

  @Override
  public String marshal(String v) throws Exception {
    return null == v ? null : v.trim();
  }
  
}
