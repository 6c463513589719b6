/*
 * Sets the frame options response header from the matched target's frame policy. ALLOW leaves the
 * header unset, DENY sends DENY, and any other policy sends SAMEORIGIN. Requests whose score is
 * not a MetaDataScore get no header. The request is always returned unchanged, so the chain
 * continues.
 */
package oracle.dbtools.http.dispatch.hooks;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.CustomHttpHeader;
import oracle.dbtools.http.dispatch.MetaDataScore;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.FramePolicy;

@Provides
@Priority(DispatchHookOrder.FRAME_OPTIONS)
public class FrameOptionsDispatchHook extends DispatchHookBase implements DispatchHook {
	public FrameOptionsDispatchHook() {
	}

	@Override
	public HttpServletRequest before(Servlet servlet, HttpServletRequest request, HttpServletResponse response) throws ServletResponseException, IOException {
		DispatchScore score = this.score(request);
		if (score instanceof MetaDataScore) {
			MetaDataScore meta = (MetaDataScore)score;
			FramePolicy framePolicy = meta.common().frameOptions();
			// frameOptions() must not return null, since switching on a null enum throws
			// NullPointerException.
			switch(framePolicy) {
			case ALLOW:
				break;
			case DENY:
				response.setHeader(CustomHttpHeader.FRAME_OPTIONS.text(), "DENY");
				break;
			default:
				response.setHeader(CustomHttpHeader.FRAME_OPTIONS.text(), "SAMEORIGIN");
			}
		}

		return request;
	}
}
