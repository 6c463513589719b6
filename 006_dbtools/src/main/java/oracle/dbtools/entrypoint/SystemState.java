package oracle.dbtools.entrypoint;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.time.Clock;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import oracle.dbtools.common.logging.SystemStreams;
import oracle.dbtools.common.secrets.Secrets;
import oracle.dbtools.common.util.Console;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.common.util.ReadableReader;
import oracle.dbtools.common.util.SortedProperties;
import oracle.dbtools.ords.embed.EmbedContext;

/**
 * Access to ambient system state, including streams, default file system,
 * clock, environment variables and system properties.
 *
 * <p>The {@linkplain SystemState#getInstance() system instance} is
 * a snapshot of the system state at the time of its initialization, and
 * does not reflect any subsequent system property or environment variable
 * changes.</p>
 *
 */
public class SystemState
{

/**
 * Get the command line arguments.
 *
 * @return the command line arguments
 */
public String[] args()
{
  return args;
}

/**
 * Get the clock.
 *
 * @return the clock
 */
public Clock clock()
{
  return clock;
}

/**
 * Get the console.
 *
 * @return the console
 */
public Console console()
{
  return console;
}

/**
 * Get the standard error output stream for this system.
 *
 * @return the error stream
 */
public PrintWriter err()
{
  return errWriter;
}

/**
 * Get the file system.
 *
 * @return the file system
 */
public FileSystem fileSystem()
{
  return fileSystem;
}

/**
 * Get the environment variables.
 *
 * @return the environment
 */
public Map<String, String> getenv()
{
  return environment;
}

/**
 * Get path using the file system.
 *
 * @param first the first element of the path
 * @param more the additional elements of the path
 *
 * @return the path
 */
public Path getPath(String first, String... more)
{
  return fileSystem.getPath(first, more);
}

/**
 * Get path corresponding to URI using the provider of the file system.
 *
 * @param uri the URI
 *
 * @return the path
 */
public Path getPath(URI uri)
{
  return fileSystem.provider().getPath(uri);
}

/**
 * Get the properties.
 *
 * @return the properties
 */
public Properties getProperties()
{
  return properties;
}

/**
 * Get system property.
 *
 * @param key the key
 *
 * @return the property value or {@code null} if not set
 */
public String getProperty(String key)
{
  return getProperties().getProperty(key);
}

/**
 * Get the standard input reader for this system.
 *
 * @return the input stream reader, or {@code null} if no input was set
 */
public BufferedReader in()
{
  return inReader;
}

/**
 * Create a builder initialized with this system state.
 *
 * @return the builder
 */
public Builder modify()
{
  // Passes the raw in, out and err objects so the copy wraps them again. The environment and
  // properties are copied by the builder, but the args array is shared.
  return builder(args)
      .clock(clock)
      .console(console)
      .environment(environment)
      .in(in)
      .err(err)
      .fileSystem(fileSystem)
      .out(out)
      .properties(properties);
}

/**
 * Get the standard output stream for this system.
 *
 * @return the output stream
 */
public PrintWriter out()
{
  return outWriter;
}

/**
 * Get the secrets for this system.
 *
 * @return the secrets
 */
public Secrets secrets()
{
  return secrets;
}

/**
 * Test if the specified stream is a system stream.
 *
 * <p>System streams are the standard error output stream and standard
 * output stream.</p>
 *
 * @param stream the stream
 *
 * @return {@code true} if the stream is for a system stream
 */
public static boolean isSystem(PrintWriter stream)
{
  return SystemStreams.isSystem(stream);
}

/**
 * Create a builder for a system state with the specified arguments.
 *
 * @param args the command line arguments
 *
 * @return the builder
 */
public static Builder builder(String... args)
{
  return new Builder().args(args);
}

/**
 * Get the system state of the JVM.
 *
 * @return the instance
 */
public static SystemState getInstance()
{
  // This is a snapshot taken at class load. Changes to properties or the environment made later
  // are not seen.
  return JVM_STATE;
}

/**
 * Create a system state based on the JVM state with the specified output
 * streams and arguments.
 */
public static SystemState using(Appendable out, Appendable err, String... args)
{
  // Replaces the arguments and streams, but keeps the JVM environment, properties and file system.
  // Standard input stays that of the JVM state.
  return getInstance().modify()
      .out(out)
      .err(err)
      .args(args)
      .build();
}

/**
 * Create a system state based on the JVM state with the specified input
 * and output streams and arguments.
 */
public static SystemState using(Readable in, Appendable out, Appendable err, String... args)
{
  return getInstance().modify()
      .in(in)
      .out(out)
      .err(err)
      .args(args)
      .build();
}

// Get the system state corresponding to the JVM state.
private static final SystemState JVM_STATE = builder()
      .in(new InputStreamReader(System.in))
      .out(System.out)
      .err(System.err)
      .environment(System.getenv())
      .properties(System.getProperties())
      .fileSystem(FileSystems.getDefault())
      .build();

/**
 * Defines a system state builder.
 *
 *
 */
public static class Builder
{
private String[] args = new String[0];

/**
 * Defaults to UTC, so timestamps do not depend on the host time zone unless a clock is set.
 */
private Clock clock = Clock.systemUTC();

private Console console;

private Map<String, String> environment = new LinkedHashMap<>();

private Appendable err;

private FileSystem fileSystem;

private Readable in;

private Appendable out;

private SortedProperties properties = new SortedProperties();

private Secrets secrets;

// Create a builder with default values.
private Builder()
{
  // Without fileSystem() the built state has a null file system, and both getPath methods then
  // fail.
  fileSystem = null;
  console = Console.instance();
  secrets = Secrets.getInstance();
  in = new StringReader("");
  // Unset output streams go to a null stream, so a bare builder writes nothing to the console.
  err = new OutputStreamWriter(IOStreamsProvider.getInstance().nullStream());
  out = new OutputStreamWriter(IOStreamsProvider.getInstance().nullStream());
}

/**
 * Set the command line arguments.
 *
 * @param args the command line arguments
 *
 * @return {@code this}
 */
public Builder args(String... args)
{
  this.args = args;
  return this;
}

/**
 * Build the instance.
 *
 * @return the instance
 */
public SystemState build()
{
  return new SystemState(
      environment,
      properties,
      in,
      err,
      out,
      console,
      clock,
      secrets,
      args,
      fileSystem);
}

/**
 * Set the clock.
 *
 * @param clock the clock
 *
 * @return {@code this}
 */
public Builder clock(Clock clock)
{
  this.clock = clock;
  return this;
}

/**
 * Set the console.
 *
 * @param console the console
 *
 * @return {@code this}
 */
public Builder console(Console console)
{
  this.console = console;
  return this;
}

/**
 * Use a newly constructed console reading from the input stream and
 * writing to the output stream.
 *
 * @return {@code this}
 */
public Builder redirectConsole()
{
  // This uses the in and out streams set so far, so call it after in() and out(). A later in() or
  // out() call does not change this console.
  final Console console = Console.using(in, out);
  return console(console);
}

/**
 * Set the environment variables.
 *
 * @param environment the environment variables
 *
 * @return {@code this}
 */
public Builder environment(Map<String, String> environment)
{
  // The map is copied into insertion order, so later changes to the caller's map are not seen.
  this.environment = new LinkedHashMap<>(environment);
  return this;
}

/**
 * Set the standard error output stream for this system.
 *
 * @param err the standard error output stream
 *
 * @return {@code this}
 */
public Builder err(Appendable err)
{
  this.err = err;
  return this;
}

/**
 * Set the file system.
 *
 * @param fileSystem the file system
 *
 * @return {@code this}
 */
public Builder fileSystem(FileSystem fileSystem)
{
  this.fileSystem = fileSystem;
  return this;
}

/**
 * Set the standard input stream for this system.
 *
 * @param in the standard input stream
 *
 * @return {@code this}
 */
public Builder in(Readable in)
{
  this.in = in;
  return this;
}

/**
 * Set the standard output stream for this system.
 *
 * @param out the standard output stream
 *
 * @return {@code this}
 */
public Builder out(Appendable out)
{
  this.out = out;
  return this;
}

/**
 * Set the properties.
 *
 * @param properties the properties
 *
 * @return {@code this}
 */
public Builder properties(Properties properties)
{
  // The properties are copied into a sorted set, so the JVM snapshot stays separate from System
  // properties.
  this.properties = new SortedProperties(properties);
  return this;
}

/**
 * Set the secrets for this system.
 *
 * @param secrets the secrets
 *
 * @return {@code this}
 */
public Builder secrets(Secrets secrets)
{
  this.secrets = secrets;
  return this;
}

}

// Build a system state.
private SystemState(
    Map<String, String> environment,
    Properties properties,
    Readable in,
    Appendable err,
    Appendable out,
    Console console,
    Clock clock,
    Secrets secrets,
    String[] args,
    FileSystem fileSystem)
{
  this.environment = environment;
  this.properties = properties;
  this.in = in;
  this.err = err;
  this.out = out;
  this.console = console;
  this.clock = clock;
  this.secrets = secrets;
  this.args = args;
  this.fileSystem = fileSystem;
  // The builder default is an empty reader, so a null reader only comes from an explicit in(null).
  this.inReader = in == null ? null : new BufferedReader(ReadableReader.asReader(in));
  this.outWriter = SystemStreams.out(out);
  this.errWriter = SystemStreams.err(err);
}

private final String[] args;

private final Clock clock;

private final Console console;

private final Map<String, String> environment;

private final Appendable err;

private final transient PrintWriter errWriter;

private final FileSystem fileSystem;

private final Readable in;

private final transient BufferedReader inReader;

private final Appendable out;

private final transient PrintWriter outWriter;

private final Properties properties;

private final Secrets secrets;

// Create a system state from the embedding context, or use the JVM state
// if there is none.
public static SystemState using(EmbedContext embed)
{
  // Only the clock, file system, environment and properties come from the embed context. Streams,
  // arguments and secrets stay those of the JVM state.
  if (embed == null)
    return getInstance();
  else
    return getInstance().modify()
      .clock(embed.clock())
      .fileSystem(embed.fileSystem())
      .environment(embed.getenv())
      .properties(embed.getProperties())
      .build();
}
}
