/*
 * A builder collects the log, start instant, request ID, error, format, trace and tracing switch,
 * and the error is mapped once when the renderer is made. The error may write the whole response
 * itself; otherwise service works out the status, title, reasons and message and hands them to
 * json or html. The buffer is flushed on every path that returns true.
 */
package oracle.dbtools.http.errors;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import javax.json.Json;
import javax.json.stream.JsonGenerator;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.ecid.ECID;
import oracle.dbtools.common.locale.LocalePreference;
import oracle.dbtools.common.locale.LocalePreferences;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.Template;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.HttpStatusCode;
import oracle.dbtools.http.servlet.HasServletResponse;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Writes the error response body: a problem JSON document or an HTML page (or a page from the external errors
 * folder), chosen by content negotiation. With an error, the error is first mapped to a
 * {@link ServletResponseException}, which sets the status and its headers; without one, the status already set on
 * the response is rendered.
 */
public class ResponseRenderer implements HasServletResponse {

	public static class Builder {

		private Builder(Log log, Instant start, ECID ecid) {
			this.log = log;
			this.start = start;
			this.ecid = ecid;
		}

		public ResponseRenderer build() {
			return new ResponseRenderer(this);
		}

		public Builder error(Throwable error) {
			this.error = error;
			return this;
		}

		public Builder externalErrorsFolder(Path folder) {
			this.externalErrorsFolder = folder;
			return this;
		}

		public Builder format(ErrorResponseFormat format) {
			this.format = format;
			return this;
		}

		public Builder trace(String trace) {
			this.trace = trace;
			return this;
		}

		public Builder tracing(TracingStatus tracing) {
			this.tracing = tracing;
			return this;
		}

		private final Log log;
		private final Instant start;
		private final ECID ecid;
		private Throwable error;
		private Path externalErrorsFolder;
		/**
		 * Unless set, the format is left to format.choose for each request, and tracing stays
		 * disabled, so neither cause nor trace is written.
		 */
		private ErrorResponseFormat format = ErrorResponseFormat.AUTO;
		private String trace;
		private TracingStatus tracing = TracingStatus.DISABLED;
	}

	public static Builder builder(Log log, Instant start, ECID ecid) {
		return new Builder(log, start, ecid);
	}

	private ResponseRenderer(Builder b) {
		this.log = b.log;
		this.start = b.start;
		this.ecid = b.ecid;
		// Mapping happens once here, so every service call sees the same exception with its status
		// and reasons; with no error, the response's own status is used.
		this.error = b.error == null ? null : MAPPER.mapError(b.error);
		this.externalErrorsFolder = b.externalErrorsFolder;
		this.format = b.format;
		this.trace = b.trace;
		this.tracing = b.tracing;
	}

	@Override
	public boolean service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
		final HttpServletRequest req = (HttpServletRequest) request;
		final HttpServletResponse resp = (HttpServletResponse) response;
		// A committed response can no longer be changed, so nothing is written and false reports
		// that it was not handled.
		if (resp.isCommitted()) {
			return false;
		}
		if (error != null) {
			// Discards any partial body written before the error, keeping headers and status,
			// before the error writes its own response.
			resp.resetBuffer();
			// When the error writes the response itself, its output is flushed and rendering
			// stops; otherwise its status drives the generic body below.
			if (error.service(req, resp)) {
				resp.flushBuffer();
				return true;
			}
		}
		final int status = error == null ? resp.getStatus() : error.statusCode();
		// Statuses below 400 get no body and the buffer is just flushed, so a 304 set earlier
		// passes through untouched.
		if (!HttpStatusCode.isError(status)) {
			resp.flushBuffer();
			return true;
		}
		final LocalePreference locale = LocalePreferences.INSTANCE.preference(req);
		final String title = title(status);
		final List<String> reasons = new ArrayList<>();
		if (error != null) {
			for (oracle.dbtools.common.errors.Reason reason : error.reasons()) {
				reasons.add(reason.toString(locale));
			}
		}
		// The message is the first reason, or the title when there are none, and a problem
		// message, when present, overrides both.
		String message = reasons.isEmpty() ? title : reasons.get(0);
		if (error != null && error.problem() != null && error.problem().message() != null) {
			message = error.problem().message().toString(locale);
		}
		if (format.choose(req) == ErrorResponseFormat.JSON) {
			json(resp, status, title, message);
		} else {
			html(resp, locale, status, title, message, reasons);
		}
		resp.flushBuffer();
		return true;
	}

	private void json(HttpServletResponse resp, int status, String title, String message) throws IOException {
		resp.setContentType(ContentTypes.PROBLEM_JSON.toString());
		resp.setCharacterEncoding("UTF-8");
		try (JsonGenerator json = Json.createGenerator(resp.getWriter())) {
			json.writeStartObject();
			json.write("code", code(status));
			json.write("message", message);
			json.write("type", "tag:oracle.com,2020:error/" + code(status));
			if (ecid != null) {
				json.write("instance", "tag:oracle.com,2020:ecid/" + ecid);
			}
			if (tracing == TracingStatus.ENABLED && error != null) {
				// With tracing on, the cause shown is the error's own cause when it has one, else
				// the mapped error itself.
				json.write("cause", String.valueOf(error.getCause() == null ? error : error.getCause()));
				if (trace != null) {
					json.write("trace", trace);
				}
			}
			json.writeEnd();
		}
	}

	private void html(HttpServletResponse resp, LocalePreference locale, int status, String title, String message,
			List<String> reasons) throws IOException {
		resp.setContentType(ContentTypes.HTML.toString());
		resp.setCharacterEncoding("UTF-8");
		final PrintWriter out = resp.getWriter();
		// A page from the external errors folder, when one exists for this status and locale,
		// replaces the built-in page; title and message are HTML-escaped for it, while status and
		// request ID go in as they are.
		final Template external = new ExternalErrorPages(log, externalErrorsFolder).template(status, locale);
		if (external != null) {
			out.print(external.encode("status", Integer.toString(status), "title", Text.escapeHtml(title), "message",
					Text.escapeHtml(message), "ecid", ecid == null ? "" : ecid.toString()));
			return;
		}
		out.print("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>");
		out.print(status);
		out.print(' ');
		out.print(Text.escapeHtml(title));
		out.print("</title></head><body><h1>");
		out.print(status);
		out.print(' ');
		out.print(Text.escapeHtml(title));
		out.print("</h1><p>");
		out.print(Text.escapeHtml(message));
		out.print("</p>");
		// The list appears only with two or more reasons, since a single reason already shows as
		// the message unless a problem message replaced it.
		if (reasons.size() > 1) {
			out.print("<ul>");
			for (String reason : reasons) {
				out.print("<li>");
				out.print(Text.escapeHtml(reason));
				out.print("</li>");
			}
			out.print("</ul>");
		}
		if (ecid != null) {
			out.print("<p>Request ID: ");
			out.print(Text.escapeHtml(ecid.toString()));
			out.print("</p>");
		}
		if (start != null) {
			out.print("<p>");
			out.print(Duration.between(start, Instant.now()).toMillis());
			out.print(" ms</p>");
		}
		// The trace is shown only when tracing is enabled and a trace was set, escaped inside a
		// pre block.
		if (tracing == TracingStatus.ENABLED && trace != null) {
			out.print("<pre>");
			out.print(Text.escapeHtml(trace));
			out.print("</pre>");
		}
		out.print("</body></html>");
	}

	private static String title(int status) {
		final String text = HttpStatusCode.message(status);
		// Status codes missing from the table, such as 418, fall back to the title Error.
		return text == null ? "Error" : text;
	}

	/**
	 * Strips spaces and hyphens from the title, so 404 gives NotFound, 203 gives
	 * NonAuthoritativeInformation and an unknown status gives Error.
	 */
	private static String code(int status) {
		return title(status).replace(" ", "").replace("-", "");
	}

	private final Log log;
	private final Instant start;
	private final ECID ecid;
	private final ServletResponseException error;
	private final Path externalErrorsFolder;
	private final ErrorResponseFormat format;
	private final String trace;
	private final TracingStatus tracing;

	private static final ServletResponseExceptionMapper MAPPER = new ServletResponseExceptionMapper();
}
