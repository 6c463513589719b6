package oracle.dbtools.jdbc.pools.local;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

import oracle.dbtools.common.util.CommentedLineReader;

/**
 * Cached representation of the request hosts a pool is listening on.
 * <p>
 * The values are converted to lowercase to use a cheap case insensitive match lookup.
 */
class Hostnames {
  @Override
  public String toString() {
    return "Hostnames [hosts=" + hosts + "]";
  }

  /**
   * The hosts the pool is listening for.
   * @return Set of valid request host names.
   */
  Set<String> hosts() {
    return hosts;
  }

  /**
   * @param folder The folder to check.
   * @return True if the folder is a directory and has a host names file.
   */
  static boolean hasHostnames(Path folder) {
    // A plain file at this path gives false, so read and hasHostnames can disagree for a file
    // path.
    if (Files.isDirectory(folder)) {
      final Path resolved = folder.resolve(Hostnames.HOST_NAMES);
      return Files.isRegularFile(resolved);
    }
    return false;
  }
  
  /**
   * Write the values to store them long-term in a pool directory.
   * @param output A place to append the values to.
   * @return This object for call chaining.
   * @throws IOException On any problem writing the data.
   */
  Hostnames write(Appendable output) throws IOException {
    // Writes one lowercase host per line, in sorted order, with a trailing newline. The output can
    // be parsed again by read.
    for (String host : hosts) {
      output.append(host);
      output.append('\n');
    }
    return this;
  }
  
  /**
   * Accepts either a pool directory or the hostnames file itself. When the file is missing, the
   * shared EMPTY instance is returned.
   */
  static Hostnames read(Path path) throws IOException {
    Path resolved = path;
    if (Files.isDirectory(path)) {
      resolved = path.resolve(HOST_NAMES);
    }
    if (Files.exists(resolved)) {
      try (BufferedReader reader = Files.newBufferedReader(resolved)) {
        return read(reader);
      }
    }
    
    return EMPTY;
  }
  
  static Hostnames read(Reader reader) throws IOException {
    final CommentedLineReader lines = new CommentedLineReader(reader);
    final Builder b = builder();
    for (String line = lines.readLine(); null != line; line = lines.readLine()) {
      // Lowercasing lets lookups use a plain set match. "Db.Example " and "db.example" collapse to
      // one entry.
      final String host = line.trim().toLowerCase();
      b.host(host);
    }
    return b.build();
  }
  
  static Builder builder() {
    return new Builder();
  }
  static class Builder {
    Hostnames build() {
      // Empty results share one instance rather than allocating a new one.
      if (hosts.isEmpty()) {
        return EMPTY;
      }
      return new Hostnames(hosts);
    }
    Builder host(String host) {
      hosts.add(host.toLowerCase());
      return this;
    }
    private final Set<String> hosts = new LinkedHashSet<>();
  }
  
  private Hostnames(Set<String> hosts) {
    // Copying into a TreeSet drops the builder's insertion order. hosts, write and toString always
    // return alphabetical order.
    this.hosts = Collections.unmodifiableSortedSet(new TreeSet<>(hosts));
  }
  
  private final Set<String> hosts;

  private static final Hostnames EMPTY = new Hostnames(Collections.emptySet());
  private static final String HOST_NAMES = "hostnames";
}
