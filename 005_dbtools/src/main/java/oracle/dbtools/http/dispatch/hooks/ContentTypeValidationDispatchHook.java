/*
 * Rejects requests whose body media type is not among those the matched dispatch target accepts.
 * The accepted types come from the dispatch score's common metadata. When no types are declared,
 * or the method carries no body, the request passes unchanged. A body-bearing request with no
 * Content-Type header fails as a bad request, and one whose type matches none of the accepted
 * types fails as an unsupported media type.
 */
package oracle.dbtools.http.dispatch.hooks;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.HttpMessages;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.dispatch.HasCommonMetaData;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.errors.UnsupportedMediaTypeException;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
@Priority(DispatchHookOrder.CONTENT_TYPE_VALIDATION)
public class ContentTypeValidationDispatchHook extends DispatchHookBase implements DispatchHook {

	@Override
	public HttpServletRequest before(Servlet servlet, HttpServletRequest request, HttpServletResponse response) throws ServletResponseException, IOException {
		DispatchScore score = score(request);
		Iterable<String> acceptableTypes = null;
		if (score instanceof HasCommonMetaData) {
			acceptableTypes = ((HasCommonMetaData) score).common().accepts();
		}
		// An absent or empty list of accepted types means the target imposes no restriction, so
		// all validation is skipped.
		if (!NullOrEmpty.nullOrEmpty(acceptableTypes)) {
			HttpServletRequest req = request;
			if (HttpMethod.hasBody(req.getMethod())) {
				ContentType[] contentTypes = ContentType.contentTypes(acceptableTypes);
				String contentType = req.getContentType();
				// Checked before parsing, so a missing header is reported as a bad request instead
				// of being matched against the accepted types.
				if (contentType == null) {
					throw new BadRequestException(Reason.reason(HttpHeader.CONTENT_TYPE.text(), (new TranslatableMessage(HttpMessages.class, "MissingContentType", "", new Object[]{HttpHeader.CONTENT_TYPE.text()}))));
				}

				ContentType requestContentType = ContentType.contentType(contentType);
				if (!requestContentType.matches(contentTypes)) {
					throw new UnsupportedMediaTypeException(Reason.reason(HttpHeader.CONTENT_TYPE.text(), (new TranslatableMessage(HttpMessages.class, "InvalidContentType", "", new Object[]{HttpHeader.CONTENT_TYPE.text()}))));
				}
			}
		}
		return request;
	}
}
