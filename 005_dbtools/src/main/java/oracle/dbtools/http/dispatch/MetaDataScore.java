package oracle.dbtools.http.dispatch;

import oracle.dbtools.dispatch.DispatchableResourceType;
import oracle.dbtools.http.cors.CrossOriginSharingConstraints;
import oracle.dbtools.plugin.api.http.annotations.CrossOriginSharingPolicy;
import oracle.dbtools.plugin.api.http.annotations.PathSyntaxPolicy;

/**
 * The score of a request matching a path template, and a method, of a servlet's
 * {@link DispatchMetaData}. Its settings are those of the method, then of the template, then of
 * the servlet.
 */
public class MetaDataScore extends PatternDispatchScore implements HasCommonMetaData, CrossOriginSharingConstraints {

	MetaDataScore(DispatchableResourceType type, int priority, DispatchMetaData metadata, PathTemplateMetaData template, MethodMetaData method) {
		// The score takes its name, pattern and overlap flag from the template.
		super(type, priority, template.name(), template.pattern(), template.hasOverlaps());
		this.metadata = metadata;
		this.template = template;
		// A setting comes from the method when set there, then from the template, then from the
		// servlet. Without a method, only the template and the servlet contribute.
		this.common = (method == null ? template.common() : method.common().merge(template.common())).merge(metadata.common());
	}

	@Override
	public CommonMetaData common() {
		return common;
	}

	public Object handle() {
		return metadata.handle();
	}

	/**
	 * Path validation comes from the template alone and is not merged.
	 */
	public PathSyntaxPolicy pathValidation() {
		return template.pathValidation();
	}

	@Override
	public CrossOriginSharingPolicy policy() {
		return common.cors();
	}

	@Override
	public Iterable<String> allowedOrigins() {
		return common.allowedOrigins();
	}

	@Override
	public String toString() {
		return "MetaDataScore [template=" + template + "]";
	}

	private final CommonMetaData common;
	private final DispatchMetaData metadata;
	private final PathTemplateMetaData template;
}
