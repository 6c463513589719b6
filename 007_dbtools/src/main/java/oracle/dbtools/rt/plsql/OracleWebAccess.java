/*
 * Bridges an HTTP request to the database's PL/SQL web toolkit. init turns the request into a set
 * of CGI-style name/value headers and binds it to the INIT statement. response runs GET_PAGE,
 * reads the generated page as a byte stream, splits off its leading header lines up to the first
 * blank line, and returns the rest as the body. When the page flags a file, the body is a BLOB or
 * BFILE download instead. Both methods work on the caller's Transaction through the one
 * JDBCCallProvider.
 */
package oracle.dbtools.rt.plsql;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import oracle.dbtools.apex.HeaderUtils;
import oracle.dbtools.apex.OWA;
import oracle.dbtools.apex.OWAStatement;
import oracle.dbtools.common.jdbc.JDBCCall;
import oracle.dbtools.common.jdbc.JDBCCallProvider;
import oracle.dbtools.common.jdbc.JDBCPrincipal;
import oracle.dbtools.common.jdbc.JDBCProxyPrincipal;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.AbstractIterator;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.ReaderStream;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.web.HttpStatusCode;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.Requests;
import oracle.dbtools.rt.web.WebException;

class OracleWebAccess {

	OracleWebAccess(JDBCCallProvider jdbc) {
		this.jdbc = jdbc;
	}

	public void init(Transaction txn, RequestEntity request) throws SQLException {
		OWA.Headers hdrs = getHeaders(request);
		init(txn, hdrs);
	}

	/**
	 * The GET_PAGE call is closed in finally whatever the outcome, and an IOException while
	 * reading becomes an internal WebException.
	 */
	public Entity response(Transaction txn) throws SQLException {
		JDBCCall page = null;
		try {
			page = jdbc.call(txn, OWAStatement.GET_PAGE.stmt());
			// GET_PAGE takes no inbound parameters.
			page.bind(Collections.EMPTY_MAP);

			Map<String, Object> results = page.execute();
			InputStream content = getStream(results);
			if (content == null) {
				// With no "lob" reader, the page comes from the "text" result instead, wrapped as
				// a stream.
				content = StreamCopy.toInputStream((String) results.get("text"));
			}

			// The header block is read off the same stream, so afterwards content is positioned at
			// the first body byte.
			EntityHeaders headers = consumeHeaders(content);
			InputStream body = content;

			// A missing "is_file" parses as false, which keeps the generated body.
			boolean isFile = Boolean.parseBoolean((String) results.get("is_file"));
			if (isFile) {
				String docInfo = (String) results.get("doc_info");
				// For a file, the rest of the page stream is replaced by the download, while the
				// headers parsed above still apply.
				body = download(jdbc, txn, docInfo);
			}
			return Entities.entity(body, headers);
		} catch (IOException e) {
			throw WebException.internalError(e);
		} finally {
			Closeables.close(page);
		}
	}

	/**
	 * Every request header is copied as is, then fixed CGI variables are set over it. For a path
	 * "/ords/f", SCRIPT_NAME becomes "/ords" and PATH_INFO "/f", split at the last slash.
	 */
	private OWA.Headers getHeaders(RequestEntity request) {
		URI uri = URIs.create(request.base() + request.path());
		String path = URIs.path(uri);

		OWA.Headers header = new OWA.Headers();
		EntityHeaders hdrs = request.headers();
		for (String name : hdrs) {
			EntityHeader hdr = hdrs.header(name);
			for (String value : hdr.values()) {
				header.addHeader(name, value);
			}
		}

		header.setHeader("APEX_LISTENER_VERSION", Version.INSTANCE.getVersion());
		header.setHeader("DAD_NAME", "");
		header.setHeader("DOC_ACCESS_PATH", "");
		header.setHeader("DOCUMENT_TABLE", "");
		header.setHeader("GATEWAY_IVERSION", "3");
		header.setHeader("GATEWAY_INTERFACE", "CGI/1.1");
		header.setHeader("HTTP_ACCEPT", value(hdrs, "accept"));
		header.setHeader("HTTP_ACCEPT_ENCODING", value(hdrs, "accept-encoding"));
		header.setHeader("HTTP_ACCEPT_LANGUAGE", value(hdrs, "accept-language"));
		header.setHeader("HTTP_ACCEPT_CHARSET", value(hdrs, "accept-charset"));
		header.setHeader("HTTP_COOKIE", value(hdrs, "cookie"));
		header.setHeader("HTTP_IF_MODIFIED_SINCE", value(hdrs, "if-modified-since"));
		header.setHeader("HTTP_IF_NONE_MATCH", value(hdrs, "if-none-match"));

		// On a standard port HTTP_HOST is the bare host; otherwise it is host:port, such as
		// "host:8080".
		if (Requests.isStandardPort(request)) {
			header.setHeader("HTTP_HOST", uri.getHost());
		} else {
			header.setHeader("HTTP_HOST", uri.getHost() + ":" + uri.getPort());
		}

		header.setHeader("HTTP_ORACLE_ECID", "");
		header.setHeader("HTTP_PORT", normalizePort(uri) + "");
		header.setHeader("HTTP_REFERER", value(hdrs, "referer"));
		header.setHeader("HTTP_USER_AGENT", value(hdrs, "user-agent"));
		header.setHeader("PATH_ALIAS", " ");
		header.setHeader("PATH_INFO", path.substring(path.lastIndexOf("/")));
		header.setHeader("PLSQL_GATEWAY", "WebDb");

		header.setHeader("QUERY_STRING", uri.getQuery());

		header.setHeader("REMOTE_ADDR", value(hdrs, "X-APEX-REMOTE-ADDRESS"));
		String remoteUser = remoteUser(request);
		header.setHeader("REMOTE_USER", remoteUser);
		header.setHeader("REQUEST_CHARSET", "AL32UTF8");
		header.setHeader("REQUEST_IANA_CHARSET", Text.defaultEncoding());

		header.setHeader("REQUEST_METHOD", request.method());
		header.setHeader("REQUEST_PROTOCOL", uri.getScheme());
		header.setHeader("REQUEST_SCHEME", uri.getScheme());
		header.setHeader("SCRIPT_NAME", path.substring(0, path.lastIndexOf("/")));
		header.setHeader("SCRIPT_PREFIX", "");
		header.setHeader("SERVER_NAME", uri.getHost());
		header.setHeader("SERVER_PORT", normalizePort(uri) + "");
		header.setHeader("SERVER_PROTOCOL", "1.1");
		header.setHeader("SERVER_SOFTWARE", "Resource-Templates");
		header.setHeader("WEB_AUTHENT_PREFIX", " ");

		return header;
	}

	private InputStream getStream(Map<String, Object> results) {
		Reader charStream = (Reader) results.get("lob");
		if (charStream == null) {
			return null;
		}
		return ReaderStream.stream(charStream, Text.defaultCharset());
	}

	/**
	 * Headers are bound as a count plus parallel name and value collections from OWA.Headers, and
	 * the call is closed even if execute fails.
	 */
	private void init(Transaction txn, OWA.Headers hdrs) throws SQLException {
		Map<String, Object> parameters = new HashMap<>();
		parameters.put("num_headers", hdrs.getSize());
		parameters.put("header_names", hdrs.getNames());
		parameters.put("header_values", hdrs.getValues());

		JDBCCall init = null;
		try {
			init = jdbc.call(txn, OWAStatement.INIT.stmt());
			init.bind(parameters);
			init.execute();
		} finally {
			Closeables.close(init);
		}
	}

	private int normalizePort(URI uri) {
		int serverPort = uri.getPort();

		if (-1 == serverPort) {
			if ("https".equals(uri.getScheme())) {
				return 443;
			}
			return 80;
		}

		return serverPort;
	}

	/**
	 * The request's own remote user wins, then the JDBC proxy user, then the JDBC principal's
	 * name; the result is null if none is set.
	 */
	protected static String remoteUser(RequestEntity request) {
		String remoteUser = Requests.remoteUser(request);
		String jdbcProxyUser = JDBCProxyPrincipal.jdbcProxyUser(request.principal());
		String jdbcUser = jdbcUserName(request.principal());
		if (remoteUser == null) {
			if (jdbcProxyUser == null) {
				remoteUser = jdbcUser;
			} else {
				remoteUser = jdbcProxyUser;
			}
		}
		return remoteUser;
	}

	/**
	 * A doc_info of "B" downloads a BLOB and "F" a BFILE; any other code throws
	 * IllegalArgumentException.
	 */
	static InputStream download(JDBCCallProvider jdbc, Transaction txn, String docInfo)
			throws SQLException, IOException {
		if (docInfo.equals("B")) {
			return download(jdbc, txn, OWAStatement.DOWNLOAD_BLOB.stmt());
		}

		if (docInfo.equals("F")) {
			return download(jdbc, txn, OWAStatement.DOWNLOAD_BFILE.stmt());
		}

		throw new IllegalArgumentException("docInfo type not understood" + docInfo);
	}

	private static EntityHeaders consumeHeaders(InputStream content) {
		return Entities.headers(headers(content));
	}

	/**
	 * The call takes no parameters and is left open on return, because its lifetime is tied to the
	 * returned "content" stream.
	 */
	private static InputStream download(JDBCCallProvider jdbc, Transaction txn, Statement stmt) throws SQLException {
		JDBCCall download = jdbc.call(txn, stmt);
		download.bind(Collections.emptyMap());

		Map<String, Object> results = download.execute();
		InputStream content = (InputStream) results.get("content");

		// close the download call if the input stream is closed
		return Closeables.alsoClose(content, download);
	}

	/**
	 * Each advance reads lines until it finds a kept header. A blank line or the end of the stream
	 * ends the sequence, and later advances return null without reading.
	 */
	private static Iterator<EntityHeader> headers(final InputStream content) {
		if (null == content) {
			throw new NullPointerException();
		}

		return new AbstractIterator<EntityHeader>() {
			private boolean finished = false;

			@Override
			protected EntityHeader advance() {
				EntityHeader header = null;

				if (!finished) {
					// read lines until we have a header or we encounter a blank line
					while (header == null) {
						String line = nextLine();
						if (line.isEmpty()) {
							finished = true;
							return null;
						}

						// Probably an HTTP header of the form name\s*:\s*value
						// i.e. whitespace around the delimiter is tolerated but not required
						int delimiter = line.indexOf(':');
						// Lines without a colon are skipped, as are headers that HeaderUtils marks
						// as ignored.
						if (delimiter != -1) {
							String name = line.substring(0, delimiter).trim();
							String value = line.substring(delimiter + 1).trim();

							// transform the "Status" header to "X-APEX-STATUS-CODE"
							if ("Status".equalsIgnoreCase(name)) {
								name = "X-APEX-STATUS-CODE";
								// The Status value is replaced by the numeric code of the
								// HttpStatusCode parsed from it.
								value = Integer.toString(HttpStatusCode.statusCode(value).statusCode());
							}

							EntityHeader hdr = Entities.header(name, value);
							if (!ignored(hdr)) {
								header = hdr;
							}
						}
					}
				}

				return header;
			}

			// Reads byte by byte up to '\n' or the end of the stream, taking each byte as one
			// char. Trimming drops a trailing '\r' and surrounding spaces, so at the end of the
			// stream this can return an empty string.
			private String nextLine() {
				try {
					StringBuilder line = new StringBuilder();
					boolean eol = false;
					int data = content.read();
					while (!eol) {
						if ((-1 == data) || ('\n' == data)) {
							eol = true;
						} else {
							line.append((char) data);
							data = content.read();
						}
					}

					return line.toString().trim();
				} catch (IOException e) {
					throw WebException.internalError(e);
				}
			}
		};
	}

	private static boolean ignored(EntityHeader header) {
		return HeaderUtils.isIgnored(header.name());
	}

	/**
	 * Returns null when the compound principal holds no JDBCPrincipal.
	 */
	private static String jdbcUserName(CompoundPrincipal principal) {
		JDBCPrincipal jdbc = principal.principal(JDBCPrincipal.class);
		if (jdbc == null) {
			return null;
		}

		return jdbc.getName();
	}

	/**
	 * Returns null when the request lacks that header, so the matching CGI variable is set to
	 * null.
	 */
	private static String value(EntityHeaders hdrs, String name) {
		EntityHeader hdr = hdrs.header(name);
		if (hdr != null) {
			return hdr.value();
		}

		return null;
	}

	/**
	 * Source of every JDBC call made here, also passed to the static download helpers.
	 */
	private final JDBCCallProvider jdbc;
}
