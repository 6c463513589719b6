/*
 * Runs the serve command of a Program as a child process on a free local port and sends HTTP
 * requests to it. The constructor starts the process and polls until any response arrives. request
 * builds a request with optional Basic credentials, send issues it over http or https, and close
 * stops the process. Each instance owns one process, and close may be called more than once.
 */
package oracle.dbtools.cmdline;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The {@code serve} command of a {@link Program} on a free local port, and requests to it.
 */
final class Server implements AutoCloseable {

    final int port;
    /** {@code https} when the server is started {@code --secure}, with a certificate it makes itself */
    final String scheme;
    private final Program program;
    private Process process;

    /** Starts {@code serve} with the configuration folder and waits until it answers. */
    Server(Program program, Path conf, String... options) throws Exception {
        this.program = program;
        scheme = List.of(options).contains("--secure") ? "https" : "http";
        // Port 0 asks the system for a free port. The socket is closed at once so that serve can
        // bind the same number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The five fixed arguments come first and the caller's options follow, so options such as
        // --secure or --document-root reach serve itself.
        String[] args = new String[options.length + 5];
        System.arraycopy(new String[] { "--config", conf.toString(), "serve", "--port", Integer.toString(port) }, 0, args, 0, 5);
        System.arraycopy(options, 0, args, 5, options.length);
        process = program.start("", args);
        // Polls up to 240 times with 250 ms pauses, about a minute in all. Any HTTP status ends
        // the wait, since only an IOException such as a refused connection leads to a retry. If no
        // answer ever comes, the exception carries the process's standard error.
        for (int i = 0; i < 240; ++i) {
            try {
                get("/", null);
                return;
            } catch (IOException e) {
                Thread.sleep(250);
            }
        }
        throw new IllegalStateException(Files.readString(program.dir.resolve("err")));
    }

    HttpRequest.Builder request(String path, String credentials) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(scheme + "://localhost:" + port + path));
        // credentials take the form user:password, for example dev:secret, encoded in Base64 from
        // UTF-8 bytes as HTTP Basic expects. null sends no Authorization header.
        if (credentials != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        return request;
    }

    HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        // A new client is built for each request. The default HttpClient does not follow
        // redirects, which lets tests read 301, 302 and 303 answers and their Location headers.
        HttpClient.Builder client = HttpClient.newBuilder();
        if (scheme.equals("https")) {
            SSLContext ssl = SSLContext.getInstance("TLS");
            // This trust manager checks no chain and lists no issuers, so the certificate that a
            // --secure server makes for itself is accepted.
            ssl.init(null, new TrustManager[] { new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            } }, null);
            client.sslContext(ssl);
        }
        return client.build().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    HttpResponse<String> get(String path, String credentials) throws Exception {
        return send(request(path, credentials));
    }

    /** What the server wrote to its standard error so far. */
    String log() throws Exception {
        return Files.readString(program.dir.resolve("err"));
    }

    @Override
    public void close() throws InterruptedException {
        // destroy followed by waitFor ensures the process has ended before its port or files are
        // used again. Setting process to null makes a second close do nothing.
        if (process != null) {
            process.destroy();
            process.waitFor();
            process = null;
        }
    }
}
