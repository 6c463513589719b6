package oracle.dbtools.standalone;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.entrypoint.WebApplicationEntryPoint;
import oracle.dbtools.entrypoint.WebApplicationRequestEntryPoint;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.Instances;
import oracle.dbtools.plugin.api.logging.Log;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.ServerAuthException;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Authentication;
import org.eclipse.jetty.server.CustomRequestLog;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * The settings of an embedded Jetty server hosting the application: the ports and hosts it listens
 * on, its context path, the static resources and document root it serves.
 */
public final class StandaloneConfiguration {

    private final Log log;
    private final Instances injectable;
    private final Properties props;
    private final ConfigurationContext context;

    private StandaloneConfiguration(final Builder b) {
        this.log = b.log;
        this.props = b.props;
        this.context = b.context;
        Instances injectable = b.injectable == null ? Instances.builder().build() : b.injectable;
        // The application uses the given configuration context, carrying the requirement to be configured
        if (b.context != null)
            injectable = injectable.modify()
                .set(ConfigurationContext.class, b.context.modify().requireConfiguration(b.requireConfiguration).build())
                .build();
        this.injectable = injectable;
    }

    /**
     * Start the server, listening on each bind host.
     */
    public StandaloneServer start() throws IOException {
        // A secure port means HTTPS only
        final String securePort = props.getProperty(StandaloneProperties.SECURE_PORT);
        final SslContextFactory.Server ssl = securePort == null ? null : sslContextFactory();
        final int port = port(securePort == null ? props.getProperty(StandaloneProperties.PORT, "8080") : securePort);
        final String contextPath = props.getProperty(StandaloneProperties.CONTEXT_PATH, "/ords");
        final String staticPath = props.getProperty(StandaloneProperties.STATIC_PATH);
        final String staticContextPath = staticPath == null ? null : props.getProperty(StandaloneProperties.STATIC_CONTEXT_PATH, "/i");

        final Server server = new Server();
        String firstHost = null;
        for (String host : props.getProperty(StandaloneProperties.BIND_HOSTS, "0.0.0.0").split(",")) {
            host = host.trim();
            if (host.isEmpty())
                continue;
            final InetAddress address;
            try {
                address = InetAddress.getByName(host);
            } catch (UnknownHostException e) {
                throw new InvalidHostException(host, e);
            }
            if (Sockets.isPortInUse(port, address))
                throw new PortInUseException(host, port);
            final ServerConnector connector = ssl == null ? new ServerConnector(server) : new ServerConnector(server, ssl);
            connector.setHost(host);
            connector.setPort(port);
            server.addConnector(connector);
            if (firstHost == null)
                firstHost = host;
        }

        final List<Handler> handlers = new ArrayList<>();
        if (staticPath != null) {
            final ContextHandler statics = new ContextHandler(staticContextPath);
            statics.setHandler(new StaticResourcesHandler(staticPath));
            handlers.add(statics);
        }
        final ServletContextHandler app = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        app.setContextPath(contextPath);
        app.setAttribute(ApplicationContext.INJECTABLE_INSTANCES, injectable);
        app.addEventListener(new WebApplicationEntryPoint());
        app.addServlet(WebApplicationRequestEntryPoint.class, "/*");
        // HTTP basic credentials are checked against the users of the credentials file (see the user command)
        final java.nio.file.Path folder = context == null ? null : context.folder();
        if (folder != null) {
            final ConstraintSecurityHandler security = new ConstraintSecurityHandler();
            // The program logs a request in with them (CatalinaAuthenticator) and out again, so a request may log in
            // another user after its client (the owner of a password grant); the container keeps no login of its own
            security.setAuthenticator(new BasicAuthenticator() {
                @Override
                public Authentication validateRequest(ServletRequest req, ServletResponse res, boolean mandatory) throws ServerAuthException {
                    return mandatory ? Authentication.UNAUTHENTICATED : super.validateRequest(req, res, mandatory);
                }
            });
            security.setLoginService(new RealmLoginService(ModifyUser.realm(folder.resolve(ModifyUser.CREDENTIALS))));
            app.setSecurityHandler(security);
        }
        handlers.add(app);
        final String docRoot = props.getProperty(StandaloneProperties.DOC_ROOT);
        if (docRoot != null && Files.isDirectory(Paths.get(docRoot))) {
            final HTMLResourceHandler docs = new HTMLResourceHandler();
            docs.setResourceBase(docRoot);
            docs.setDirectoriesListed(false);
            // In a context, welcome files are forwarded to rather than redirected to
            final ContextHandler docsContext = new ContextHandler("/");
            docsContext.setHandler(docs);
            handlers.add(docsContext);
        }
        handlers.add(new JettyDefaultHandler(contextPath, staticContextPath));
        server.setHandler(new HandlerList(handlers.toArray(new Handler[0])));

        final String accessLog = props.getProperty(StandaloneProperties.ACCESS_LOG);
        if (accessLog != null)
            server.setRequestLog(new CustomRequestLog(Paths.get(accessLog, "yyyy_mm_dd.request.log").toString(), CustomRequestLog.EXTENDED_NCSA_FORMAT));
        server.setStopAtShutdown(true);
        final String stopTimeout = props.getProperty(StandaloneProperties.STOP_TIMEOUT);
        if (stopTimeout != null)
            server.setStopTimeout(TimeDuration.parse(stopTimeout).toMillis());

        try {
            server.start();
        } catch (Exception e) {
            throw new StandaloneException(StandaloneMessages.ERR_COULD_NOT_START, e, e.getMessage());
        }
        final String baseHost = "0.0.0.0".equals(firstHost) ? "localhost" : firstHost;
        final URI base = URI.create((ssl == null ? "http://" : "https://") + baseHost + ":" + port + contextPath);
        return new StandaloneServer(log, base, server);
    }

    /**
     * The certificate chain and private key (unencrypted PKCS#8, PEM or DER) of the HTTPS connector,
     * held in an in-memory key store. Without a certificate and key, a self-signed certificate is
     * made for the SSL host.
     */
    private SslContextFactory.Server sslContextFactory() {
        final String certPath = props.getProperty(StandaloneProperties.SSL_CERT);
        final String keyPath = props.getProperty(StandaloneProperties.SSL_CERT_KEY);
        final Certificate[] chain;
        final PrivateKey key;
        if (certPath == null || keyPath == null) {
            try {
                final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                final KeyPair pair = generator.generateKeyPair();
                chain = new Certificate[] { selfSigned(props.getProperty(StandaloneProperties.SSL_CERT_HOST, "localhost"), pair) };
                key = pair.getPrivate();
            } catch (GeneralSecurityException e) {
                throw new StandaloneException(StandaloneMessages.ERR_GENERATING_SELF_SIGNED_CERTIFICATE, e);
            }
        } else {
            try (InputStream in = Files.newInputStream(Paths.get(certPath))) {
                chain = CertificateFactory.getInstance("X.509").generateCertificates(in).toArray(new Certificate[0]);
            } catch (IOException | CertificateException e) {
                throw new StandaloneException(StandaloneMessages.ERR_READING_CERTIFICATE, e, certPath);
            }
            if (chain.length == 0)
                throw new StandaloneException(StandaloneMessages.ERR_READING_CERTIFICATE, null, certPath);
            key = privateKey(keyPath, chain[0].getPublicKey().getAlgorithm());
        }
        final char[] password = new char[32];
        for (int i = 0; i < password.length; ++i)
            password[i] = (char) ('a' + SharedSecureRandom.get().nextInt(26));
        try {
            final KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(null, null);
            keyStore.setKeyEntry("standalone", key, password, chain);
            final SslContextFactory.Server factory = new SslContextFactory.Server();
            factory.setKeyStore(keyStore);
            factory.setKeyStorePassword(new String(password));
            return factory;
        } catch (GeneralSecurityException | IOException e) {
            throw new StandaloneException(StandaloneMessages.ERR_CREATING_INMEM_JKS, e);
        }
    }

    /**
     * A DER encoded X.509 (version 1) certificate for CN=<tt>host</tt>, valid for a year, signed
     * with its own key (SHA256withRSA).
     */
    private static Certificate selfSigned(final String host, final KeyPair pair) throws GeneralSecurityException {
        final byte[] algorithm = der(0x30, new byte[] { 6, 9, 42, -122, 72, -122, -9, 13, 1, 1, 11 }, new byte[] { 5, 0 });
        final byte[] name = der(0x30, der(0x31, der(0x30, new byte[] { 6, 3, 85, 4, 3 }, der(0x0c, host.getBytes(StandardCharsets.UTF_8)))));
        final DateTimeFormatter utc = DateTimeFormatter.ofPattern("yyMMddHHmmss'Z'").withZone(ZoneOffset.UTC);
        final Instant now = Instant.now();
        final byte[] validity = der(0x30, der(0x17, utc.format(now).getBytes(StandardCharsets.US_ASCII)),
                der(0x17, utc.format(now.plus(365, ChronoUnit.DAYS)).getBytes(StandardCharsets.US_ASCII)));
        final byte[] serial = der(0x02, BigInteger.valueOf(SharedSecureRandom.get().nextLong() & Long.MAX_VALUE).toByteArray());
        final byte[] tbs = der(0x30, serial, algorithm, name, validity, name, pair.getPublic().getEncoded());
        final Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(pair.getPrivate());
        signature.update(tbs);
        final byte[] bits = der(0x03, new byte[] { 0 }, signature.sign());
        return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der(0x30, tbs, algorithm, bits)));
    }

    /** A DER element: the tag, the length, then the parts (each under 64K). */
    private static byte[] der(final int tag, final byte[]... parts) {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (final byte[] part : parts)
            body.writeBytes(part);
        final int n = body.size();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (n > 255) {
            out.write(0x82);
            out.write(n >> 8);
        } else if (n > 127) {
            out.write(0x81);
        }
        out.write(n);
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }

    private static PrivateKey privateKey(final String keyPath, final String algorithm) {
        final byte[] der;
        try {
            final byte[] bytes = Files.readAllBytes(Paths.get(keyPath));
            final String text = new String(bytes, StandardCharsets.US_ASCII);
            if (text.contains("ENCRYPTED"))
                throw new StandaloneException(StandaloneMessages.ERR_ENCRYPTED_KEY, null, keyPath);
            final int begin = text.indexOf("-----BEGIN PRIVATE KEY-----");
            if (begin >= 0) {
                final int start = begin + "-----BEGIN PRIVATE KEY-----".length();
                der = Base64.getMimeDecoder().decode(text.substring(start, text.indexOf("-----END", start)));
            } else {
                der = bytes;
            }
        } catch (IOException e) {
            throw new StandaloneException(StandaloneMessages.ERR_READING_PRIVATE_KEY, e, keyPath);
        }
        try {
            return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(der));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new StandaloneException(StandaloneMessages.ERR_INVALID_KEY, e, keyPath);
        }
    }

    private static int port(final String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            throw new StandaloneException(StandaloneMessages.ERR_PORT_NUMBER, e, text);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Log log;
        private boolean requireConfiguration;
        private Instances injectable;
        private ConfigurationContext context;
        private Properties props = new Properties();

        private Builder() {
        }

        public Builder log(final Log log) {
            this.log = log;
            return this;
        }

        public Builder requireConfiguration(final boolean requireConfiguration) {
            this.requireConfiguration = requireConfiguration;
            return this;
        }

        public Builder injectableInstances(final Instances injectable) {
            this.injectable = injectable;
            return this;
        }

        /**
         * Use the configuration context and the standalone properties (legacy names such as
         * <tt>jetty.port</tt>).
         */
        public Builder using(final ConfigurationContext context, final Properties props) {
            this.context = context;
            this.props = props;
            return this;
        }

        public StandaloneConfiguration build() {
            return new StandaloneConfiguration(this);
        }
    }
}
