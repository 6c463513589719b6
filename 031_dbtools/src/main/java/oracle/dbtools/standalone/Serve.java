/*
 * Implements the serve command. execute builds a command-line instance from the static SERVE_CLI
 * definition and sends the parsed request to serve. serve copies the given options and the
 * configuration folder into Properties, merges them with the global settings through
 * StandaloneStart, and passes the result to start. start builds the server with the objects this
 * class was injected with and blocks in join until the server stops. The option names declared in
 * SERVE_CLI must match the names that serve reads back.
 */
package oracle.dbtools.standalone;

import java.io.IOException;
import java.time.Clock;
import java.util.Properties;
import java.util.logging.Level;

import javax.inject.Inject;

import oracle.dbtools.cmdline.CommandLine;
import oracle.dbtools.cmdline.CommandLineInterface;
import oracle.dbtools.cmdline.ShellCommand;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.logging.LogSink;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.di.Instances;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
@Command( name = "serve", description = @TranslatableText( type = StandaloneMessages.class, id = "STANDALONE", arguments = "Oracle REST Data Services" ), processArgs = true )
public class Serve implements CommandProvider {

    private final ConfigurationContext configurationContext;
    private final Level level;
    private final Log log;
    private final LogSink sink;
    private final SystemState system;
    private static final String SERVE_COMMAND = "serve";

    @Inject
    public Serve(Log log, LogSink sink, Level level, SystemState system, ConfigurationContext configurationContext) {
        this.log = log;
        this.sink = sink;
        this.level = level;
        this.system = system;
        // The context is replaced by whatever ensureLatest returns. serve reads the folder and
        // global settings from that object, and start passes the same object to the server.
        this.configurationContext = configurationContext.ensureLatest();
    }

    /**
     * Runs the CLI with serve as the handler. An error carried in the exit status is rethrown
     * rather than turned into a code, so status() is returned only when no error is present.
     */
    @Override
    public int execute( Iterable<String> args ) throws Exception {
        ShellCommand shell = ShellCommand.from( system );
        CommandLineInterface.Instance cli = SERVE_CLI.shell( shell ).onInvoke( SERVE_COMMAND ).call( this::serve );
        CommandLineInterface.ExitStatus status = cli.command( SERVE_COMMAND ).execute( log, system, args );
        if ( status.error().isPresent() ) {
            Exception e = status.error().get();
            throw e;
        }
        return status.status();
    }

    /**
     * Adds a property only for a non-null value, so options left off the command line are absent
     * from the Properties. Values become text through PrimitiveTypes.string.
     */
    private <T> void configure( Properties props, String name, T value ) {
        if ( value != null ) {
            props.setProperty( name, PrimitiveTypes.string( value ) );
        }
    }

    private CommandLineInterface.ExitStatus serve( CommandLineInterface.Request request ) {
        // Help is answered with the usage text before any option is read or the server is touched.
        if ( request.isHelpOptionPresent() ) {
            return request.usage();
        }
        try {
            String config = configurationContext.folder().toString();
            // Each option is read as a String, whatever type SERVE_CLI declares for it, and is
            // copied below under the same name it has on the command line.
            String port = request.option( "port" ).as( String.class );
            String secure = request.option( "secure" ).as( String.class );
            String certPath = request.option( "certificate" ).as( String.class );
            String keyPath = request.option( "key" ).as( String.class );
            String apexImagesPath = request.option( "apex-images" ).as( String.class );
            String apexImagesContextPath = request.option( "apex-images-context-path" ).as( String.class );
            String contextPath = request.option( "context-path" ).as( String.class );
            String docRoot = request.option( "document-root" ).as( String.class );
            String ipAddresses = request.option( "ip-addresses" ).as( String.class );
            Properties options = new Properties();
            configure( options, "config", config );
            configure( options, "port", port );
            configure( options, "secure", secure );
            configure( options, "certificate", certPath );
            configure( options, "key", keyPath );
            configure( options, "apex-images", apexImagesPath );
            configure( options, "apex-images-context-path", apexImagesContextPath );
            configure( options, "context-path", contextPath );
            configure( options, "document-root", docRoot );
            configure( options, "ip-addresses", ipAddresses );

            StandaloneStart start = StandaloneStart.builder( log ).build();
            // setup combines the global settings with the command-line options. The server is
            // built from the Properties that setup returns, not from options.
            Properties props = start.setup( configurationContext.globalSettings(), options );
            start( props );
            // Reached only after start returns: either the server has stopped, or start has logged
            // a port conflict or a StandaloneException.
            return request.ok();
        } catch ( Exception e ) {
            return request.error( e );
        }
    }

    private void start( Properties props ) throws IOException {
        // The server gets the same log, sink, level, system state and configuration context this
        // command was injected with, plus the clock taken from SystemState.
        Instances injectable = Instances.builder()
                .set( Log.class, log )
                .set( LogSink.class, sink )
                .set( Level.class, level )
                .set( Clock.class, system.clock() )
                .set( ConfigurationContext.class, configurationContext )
                .set( SystemState.class, system )
                .build();
        StandaloneConfiguration serverConfiguration = StandaloneServer.newServer()
                .log( log )
                .requireConfiguration( true )
                .injectableInstances( injectable )
                .using( configurationContext, props )
                .build();
        // try-with-resources closes the server once join returns. Both caught failures are logged
        // and not rethrown, so serve still returns ok. A port conflict logs only its message at
        // severe and the full exception at finest.
        try ( StandaloneServer server = serverConfiguration.start() ) {
            server.join();
        } catch ( PortInUseException e ) {
            log.severe( e.getMessage() );
            log.finest( e );
        } catch ( StandaloneException e ) {
            log.severe( e );
        }
    }

    private static final TranslatableMessage message( String messageId, Object... arguments ) {
        return StandaloneMessages.from( messageId, arguments );
    }

    /**
     * Built once when the class is initialised and shared by every instance. It uses
     * SERVE_COMMAND, which is declared above it and so is already set when this initialiser runs.
     */
    private static final CommandLineInterface SERVE_CLI = CommandLine.cli().modify()
            .startCommand( SERVE_COMMAND,
                    message( "STANDALONE", Version.INSTANCE.getProductName() ) )
            .option( "port", message( "HTTP_PORT" ), CommandLineInterface.Option.Type.INTEGER )
            .option( "secure", message( "SECURE_PORT" ), CommandLineInterface.Option.Type.BOOLEAN )
            .option( "certificate", message( "SSL_CERT_PATH" ), CommandLineInterface.Option.Type.PATH )
            .option( "key", message( "SSL_CERT_KEY_PATH" ), CommandLineInterface.Option.Type.PATH )
            .option( "apex-images", message( "APEX_IMAGES" ), CommandLineInterface.Option.Type.PATH )
            .option( "apex-images-context-path", message( "IMAGES_CONTEXT_PATH" ) )
            .option( "context-path", message( "CONTEXT_PATH" ) )
            .option( "document-root", message( "DOC_ROOT" ), CommandLineInterface.Option.Type.PATH )
            .option( "ip-addresses", message( "IP_ADDRESSES" ) )
            .endCommand().build();

}
