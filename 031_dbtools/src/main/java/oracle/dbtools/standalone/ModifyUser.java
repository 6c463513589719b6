/*
 * Implements the "user" command, which adds a user with roles to a "credentials" file in the
 * injected configuration folder. It prompts twice for the password on the console. The static
 * createUsers adds many users from prepared string triples without prompting. Both routes write
 * through a file-backed Realm whose name is the product name followed by " Manager".
 */
package oracle.dbtools.standalone;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.util.Console;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Argument;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

/**
 * Modify a user
 */
@Provides
@Command(
    name = "user",
    description = @TranslatableText(
        type=StandaloneMessages.class,
        id = "MODIFYUSER"
      ),
    arguments = {
      @Argument(name="user", description = @TranslatableText(type=StandaloneMessages.class, id = "USER")),
      @Argument(name="roles", type=String[].class, description = @TranslatableText(type=StandaloneMessages.class, id = "ROLES"))
    }
)
public class ModifyUser implements CommandProvider {

  @Inject
  ModifyUser(@Named("conf-folder") Path conf) {
    this.conf = conf;
  }
  
  @Override
  public void execute(Map<String, Object> values) throws Exception {

    Path home = conf;
    String userName = (String) values.get("user");
    // Roles arrive as an array because the argument is declared with type String[].
    String[] roles = (String[]) values.get("roles");

    Console c = Console.instance();
    // Fails before touching the credentials file when no interactive console exists.
    if (null == c) {
      throw new IllegalStateException(StandaloneMessages.getString("NEEDCONSOLE"));
    }
    Path securityCredentials = home.resolve(CREDENTIALS);
    Realm realm = realm(securityCredentials);
    char[] credential = readPassword(c, userName);
    try {
      // An IOException is logged, not rethrown, so the command still returns normally.
      realm.createUser(userName, credential, roles);
      LOG.info(StandaloneMessages.format("CREATEDUSER", userName, securityCredentials.toAbsolutePath()));
    } catch (IOException e) {
      LOG.severe(e);
    }
  }
  
  public static void createUsers(Path home, List<String[]> users) {
    Path securityCredentials = home.resolve(CREDENTIALS);
    Realm realm = realm(securityCredentials);
    char[] passwd = null;
    try {
      for (String[] userInfo : users) {
        // Each entry holds the name, the password value and the roles, in that order.
        String userName = userInfo[0];
        // The first character of the password value is dropped before it is passed to
        // Passwords.comingIn.
        String tmpPasswd = Passwords.comingIn(userInfo[1].substring(1));
        passwd = tmpPasswd.toCharArray();
        String tmpRoles = userInfo[2];
        String[] roles = null;
        // "Admin,Manager" gives two roles; a value without commas becomes a one-element array.
        if (tmpRoles.contains(",")) {
          roles = tmpRoles.split(",");
        }else {
          roles = new String[] {userInfo[2]};
        }

        realm.createUser(userName, passwd, roles);
        LOG.info(StandaloneMessages.format("CREATEDUSER", userName, securityCredentials.toAbsolutePath()));
      }
    } catch (IOException e) {
      LOG.severe(e);
    } finally {
      // Overwrites with spaces the array assigned to passwd most recently.
      if (null != passwd) {
        Arrays.fill(passwd, ' ');
      }
    }
  }
  
  static Realm realm(Path securityCredentials) {
    return FileCredentialsStore.realm(APEX_REALM, securityCredentials);
  }
  
  private static final String APEX_REALM = Version.INSTANCE.getProductName() + " Manager";

  private final Path conf;
  static final String CREDENTIALS = "credentials";
  // True for a zero-length array or one made only of whitespace, e.g. "  ".
  private static boolean isEmpty(char[] text) {
    boolean isWhitespace = true;
    for (int i = 0; i < text.length; ++i) {
      if (!Character.isWhitespace(text[i])) {
        isWhitespace = false;
        break;
      }
    }
    return isWhitespace;
  }

  // Loops until the first entry is not blank and the confirmation equals it.
  private static char[] readPassword(Console c, String username) {
    char[] first = new char[0];
    for (boolean match = false; !match;) {
      first = c.readPassword(StandaloneMessages.format("ENTERPASSWORD", username));
      if (isEmpty(first)) {
        c.format(StandaloneMessages.getString("PASSWORDMAKEUP") + "\n");
        // Asks again without requesting a confirmation.
        continue;
      }
      char[] second = c.readPassword(StandaloneMessages.format("PASSWORDCONFIRM", username));
      match = Arrays.equals(first, second);
      if (!match) {
        c.format(StandaloneMessages.getString("PASSWORDDONOTMATCH") + "\n");
      }
      // The confirmation is wiped on every pass; the matching first entry is returned to the
      // caller.
      Arrays.fill(second,' ');
    }
    return first;
  }

  private static final Log LOG = Log.get(ModifyUser.class);
}
