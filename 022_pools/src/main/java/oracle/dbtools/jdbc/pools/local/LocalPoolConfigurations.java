package oracle.dbtools.jdbc.pools.local;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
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
    Path poolFolder = deps.poolsFolder().resolve(name);
    return LocalPoolLocator.isPoolFolder(poolFolder)
        ? new LocalPoolLocator(deps.globalSettings(), deps.wallets(), null, poolFolder).conf() : null;
  }

  @Override
  public Configuration get(Object key) {
    return get(key.toString());
  }

  @Override
  public boolean exists(String name) {
    return LocalPoolLocator.isPoolFolder(deps.poolsFolder().resolve(name));
  }

  @Override
  public Iterator<String> iterator() {
    return names().iterator();
  }

  @Override
  public int size() {
    return names().size();
  }

  private TreeSet<String> names() {
    TreeSet<String> names = new TreeSet<>();
    Path poolsFolder = deps.poolsFolder();
    if (Files.isDirectory(poolsFolder)) {
      try (DirectoryStream<Path> folders = Files.newDirectoryStream(poolsFolder, LocalPoolLocator::isPoolFolder)) {
        for (Path folder : folders) {
          names.add(folder.getFileName().toString());
        }
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
    return names;
  }
}
