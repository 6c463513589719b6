package oracle.dbtools.jdbc.pools.local;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import javax.inject.Inject;

import oracle.dbtools.common.config.Configurations;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The configurations of the local pools, one for each folder of the <tt>databases</tt> folder that
 * holds a <tt>pool.xml</tt>, by folder name: the pool's settings over the global settings, with
 * the secrets of the pool's wallet.
 */
@Provides(Configurations.class)
public class LocalPoolConfigurations implements Configurations {

  private final LocalPoolConfigDependencies deps;

  @Inject
  LocalPoolConfigurations(LocalPoolConfigDependencies deps) {
    this.deps = deps;
  }

  @Override
  public Configuration get(String name) {
    Path poolFolder = folder(name);
    // Global settings and wallets are shared by all pools; a name with no matching folder yields
    // null.
    return poolFolder != null
        ? new LocalPoolLocator(deps.globalSettings(), deps.wallets(), null, poolFolder).conf() : null;
  }

  @Override
  public Configuration get(Object key) {
    // Any key is looked up by its toString(), so a null key throws a NullPointerException.
    return get(key.toString());
  }

  @Override
  public boolean exists(String name) {
    return folder(name) != null;
  }

  @Override
  public Iterator<String> iterator() {
    return names().iterator();
  }

  @Override
  public int size() {
    // Counts distinct lower-cased names, so folders that differ only in case count once.
    return names().size();
  }

  /** A pool is named by its folder's name in lower case. */
  private TreeSet<String> names() {
    TreeSet<String> names = new TreeSet<>();
    for (Path folder : folders()) {
      // Lower-cased with Locale.ROOT so names do not depend on the default locale; for example the
      // folder Sales gives sales.
      names.add(folder.getFileName().toString().toLowerCase(Locale.ROOT));
    }
    return names;
  }

  private Path folder(String name) {
    for (Path folder : folders()) {
      // Matched ignoring case; the first match in directory order wins, and that order is not
      // fixed when two folders differ only in case.
      if (folder.getFileName().toString().equalsIgnoreCase(name)) {
        return folder;
      }
    }
    return null;
  }

  /**
   * The folder is read again on every call, so pools added or removed on disk show up at once.
   */
  private List<Path> folders() {
    List<Path> pools = new ArrayList<>();
    Path poolsFolder = deps.poolsFolder();
    // A missing databases folder means no pools, not an error; a read failure is rethrown
    // unchecked because the Configurations methods declare no IOException.
    if (Files.isDirectory(poolsFolder)) {
      try (DirectoryStream<Path> folders = Files.newDirectoryStream(poolsFolder, LocalPoolLocator::isPoolFolder)) {
        folders.forEach(pools::add);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
    return pools;
  }
}
