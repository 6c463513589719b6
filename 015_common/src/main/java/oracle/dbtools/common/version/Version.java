/*
 * Supplies fixed product identifiers and a version number read from a resource bundle, available
 * as the injected singleton or as the static INSTANCE.
 */
package oracle.dbtools.common.version;

import java.io.IOException;
import java.io.StringReader;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.inject.Inject;

import oracle.dbtools.common.UnrecoverableException;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public class Version
{  
  @Inject
  private Version()
  {
    
  }
  public String getProductAbbreviation()
  {
    return "ords";
  }

  public String getProductName()
  {
    return "Oracle REST Data Services";
  }

  public String getVersion()
  {
    return VERSION_NUMBER.getString(VERSION_NUMBER_PROP);
  }

  /**
   * When the bundle cannot be found, an in-memory bundle with a fixed VersionNumber value is
   * returned, so getVersion still answers. An IOException from reading that text becomes an
   * unrecoverable error.
   */
  private static ResourceBundle resourceBundle()
  {
    try{
      return ResourceBundle.getBundle(BUNDLE_NAME);
    }catch(final MissingResourceException mre){
      // get a dummy
      try{
        return new PropertyResourceBundle(new StringReader(VERSION_NUMBER_PROP + "=1.0.0.100.01.01"));
      }
      catch(final IOException ioe){
        throw UnrecoverableException.unrecoverable(ioe);
      }
    }
  }
  
  public static final Version INSTANCE = new Version();

  public static final String PRODUCT_ABBREVIATION = "ords";
  public static final String PRODUCT_NAME = "Oracle REST Data Services";
  
  private static final String BUNDLE_NAME = "oracle.dbtools.common.version.VersionNumber";
  private static final ResourceBundle VERSION_NUMBER = resourceBundle();
  /**
   * Although declared after VERSION_NUMBER, this is a compile-time constant and is inlined, so
   * resourceBundle() sees its value during static initialization.
   */
  private static final String VERSION_NUMBER_PROP = "VersionNumber";
}
