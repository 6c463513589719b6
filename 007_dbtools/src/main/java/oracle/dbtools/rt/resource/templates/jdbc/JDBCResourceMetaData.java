/*
 * Describes how modules, templates and handlers map onto the wwv_flow_rt$modules,
 * wwv_flow_rt$templates and wwv_flow_rt$handlers tables, each with a table alias and tenant access
 * rule. The three descriptions nest: a module lists templates as children by module_id, and a
 * template lists handlers by template_id. Because each parent refers to its child's metadata, the
 * child must be built first. Field initializers run in textual order, so handler comes before
 * template, and module is built in the constructor, after both. A single shared instance is
 * created once at class initialization.
 */
package oracle.dbtools.rt.resource.templates.jdbc;

import java.io.Reader;

import oracle.dbtools.rt.home.tenants.TenantEntityAccess;
import oracle.dbtools.rt.jdbc.JDBCKey;
import oracle.dbtools.rt.jdbc.entity.JDBCEntityMetaData;
import oracle.dbtools.rt.resource.templates.v2.ResourceHandler;
import oracle.dbtools.rt.resource.templates.v2.ResourceModule;
import oracle.dbtools.rt.resource.templates.v2.ResourceTemplate;

public class JDBCResourceMetaData {
	
	/**
	 * Method is a natural key within the parent template, so one template can hold one handler per
	 * method.
	 */
	private final JDBCEntityMetaData<ResourceHandler> handler = 
			JDBCEntityMetaData.<ResourceHandler>builder(ResourceHandler.class, "wwv_flow_rt$handlers", "h", TenantEntityAccess.READ_INTERNAL).
			column("template_id", JDBCKey.class).
			parentColumn("template_id").
			column("source_type").
			column("format").
			column("method",String.class, JDBCEntityMetaData.NaturalKeyScope.PARENT).
			column("mimes_allowed", String.class, "acceptableTypes").
			column("items_per_page", Integer.class).
			column("require_https").
			column("source", Reader.class, "content").
			build();	
	
	/**
	 * Assigned in the constructor, which runs after the template initializer it refers to.
	 */
	private final JDBCEntityMetaData<ResourceModule> module;
			
	/**
	 * Declared after handler on purpose, because child(handler, ...) needs handler to be set
	 * already; uri_template is unique within its module.
	 */
	private final JDBCEntityMetaData<ResourceTemplate> template = 
			JDBCEntityMetaData.<ResourceTemplate>builder(ResourceTemplate.class, "wwv_flow_rt$templates", "t", TenantEntityAccess.READ_INTERNAL).
					child(handler, "template_id").
					column("module_id", JDBCKey.class).
					parentColumn("module_id").
					column("uri_template", String.class, "pattern", JDBCEntityMetaData.NaturalKeyScope.PARENT).
					column("priority", Integer.class).
					column("etag_type").
					column("etag_query").
					build();

	private JDBCResourceMetaData() {
		// A module name is a natural key across the whole tenant.
		module = JDBCEntityMetaData.<ResourceModule>builder(ResourceModule.class, "wwv_flow_rt$modules", "m", TenantEntityAccess.READ_INTERNAL).
				child(template, "module_id").
				column("name", String.class, JDBCEntityMetaData.NaturalKeyScope.TENANT).
				column("uri_prefix", String.class).
				column("parsing_schema", String.class).
				column("origins_allowed", String.class).
				column("items_per_page", Long.class).
				column("status", ResourceModule.PublishedState.class).
				column("comments").
				build();
	}

	public JDBCEntityMetaData<ResourceHandler> handler() {
		return handler;
	}

	public JDBCEntityMetaData<ResourceModule> module() {
		return module;
	}

	public JDBCEntityMetaData<ResourceTemplate> template() {
		return template;
	}
	
	public static JDBCResourceMetaData instance() {
		return INSTANCE;
	}
	
	private static final JDBCResourceMetaData INSTANCE = new JDBCResourceMetaData();

}
