package oracle.dbtools.apex;

import java.util.ArrayList;
import java.util.List;

/**
 * The PL/SQL web toolkit (OWA) gateway.
 */
public final class OWA {

  private OWA() {
  }

  /**
   * The CGI environment handed to <code>owa.init_cgi_env</code>, in the order given; a name may repeat.
   */
  public static final class Headers {
    private final List<String> names = new ArrayList<>();
    private final List<String> values = new ArrayList<>();

    public void addHeader(String name, String value) {
      names.add(name);
      values.add(value);
    }

    /**
     * Replaces every value of the name (ignoring case) with the one given.
     */
    public void setHeader(String name, String value) {
      for (int i = names.size() - 1; i >= 0; --i) {
        if (names.get(i).equalsIgnoreCase(name)) {
          names.remove(i);
          values.remove(i);
        }
      }
      addHeader(name, value);
    }

    public int getSize() {
      return names.size();
    }

    public String[] getNames() {
      return names.toArray(new String[0]);
    }

    public String[] getValues() {
      return values.toArray(new String[0]);
    }
  }
}
