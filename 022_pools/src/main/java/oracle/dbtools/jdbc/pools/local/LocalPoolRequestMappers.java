package oracle.dbtools.jdbc.pools.local;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.dbtools.common.util.CommentedLineReader;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.RequestMappers;

/**
 * A utility class for generating the request mappers for a local pool.
 */
class LocalPoolRequestMappers {
  
  private final Log            log;
  private final RequestMappers mappers;
  
  // The name of the file that may be used to define various host names to be used with a local pool.
  private static final String HOST_NAMES = "hostnames";
  /**
   * This pattern is unused here; comment handling for the hostnames file is left to
   * CommentedLineReader.
   */
  private static final String COMMENT = "^\\s#.*$";
      
  LocalPoolRequestMappers(Log log, RequestMappers mappers) {
    this.log = log;
    this.mappers = mappers;
  }
  
  RequestMapper mapper(Path poolFolder) {
    Path hostNames = poolFolder.resolve(HOST_NAMES);
    // If a hostnames file exists, the pool is matched by host on any path; otherwise it is matched
    // by the lowercased folder name as the base path.
    if (Files.isRegularFile(hostNames)) {
      RequestMapper.Builder mapper = mappers.anyPath().modify();
      try (BufferedReader reader = Files.newBufferedReader(hostNames, StandardCharsets.UTF_8)) {
        CommentedLineReader lines = new CommentedLineReader(reader);
        String line = lines.readLine();
        while (null != line) {
          // Each non-comment line, trimmed, is one host name.
          String host = line.trim();
          mapper.host(host);
          line = lines.readLine();
        }
      } catch (IOException ex) {
        log.severe("Error while attempting to read: " + hostNames.toAbsolutePath().toString());
        log.severe(ex);
      }
      return mapper.build();   
    } else {
      String basePath = poolFolder.getFileName().toString().toLowerCase();
      return mappers.basePath(basePath);
    }
  }

}
