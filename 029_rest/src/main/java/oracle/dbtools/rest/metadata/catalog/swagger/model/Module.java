/*
 * Groups a module's descriptive fields with its templates, held in a TreeMap so iteration runs in
 * key order. setTemplates replaces the map reference outright, so later changes to the passed map
 * show through getTemplates.
 */
package oracle.dbtools.rest.metadata.catalog.swagger.model;

import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.rest.metadata.catalog.swagger.Template;

public class Module {
	public String name;
	public String prefix;
	public Integer items;
	public String status;
	public String comments;
	public Integer id;
	public Boolean isAutoREST = false;

	public Map<String, Template> getTemplates() {
		return templates;
	}

	public void setTemplates(Map<String,Template> newTemplates) {
		this.templates = newTemplates;
	}
	
	Map<String, Template> templates = new TreeMap<String, Template>();
}
