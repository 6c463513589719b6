package oracle.dbtools.rt.oauth.scope;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.json.JSONBuilder;
import oracle.dbtools.rt.home.tenants.TenantEntityBase;

/**
 * An OAuth scope (a privilege of the tenant): its name, title and description, the roles a user
 * must hold to be granted it, and the modules it protects. The fields name, title and description
 * are filled from the privileges table by name.
 */
public class Scope extends TenantEntityBase {

  public Scope() {
    super();
  }

  public String name() {
    return name;
  }

  public Scope name(String name) {
    this.name = name;
    return this;
  }

  public String title() {
    return title;
  }

  public Scope title(String title) {
    this.title = title;
    return this;
  }

  public String description() {
    return description;
  }

  public Scope description(String description) {
    this.description = description;
    return this;
  }

  /**
   * Returns the list itself, not a copy, in the order roles were added; duplicates are kept.
   */
  public Iterable<String> requiredRoles() {
    return requiredRoles;
  }

  public Scope requiredRole(String role) {
    requiredRoles.add(role);
    return this;
  }

  public Iterable<String> modules() {
    return modules;
  }

  public Scope module(String module) {
    modules.add(module);
    return this;
  }

  /**
   * The scope as JSON, with the properties the scope reader takes.
   */
  public InputStream content() {
    // A null name, title or description goes to the builder as it is. Roles and modules become
    // arrays in the order they were added, empty when none were added.
    JSONBuilder json = JSONBuilder.o()
        .p("name", name)
        .p("title", title)
        .p("description", description)
        .p("roles", JSONBuilder.a(requiredRoles.toArray()))
        .p("modules", JSONBuilder.a(modules.toArray()));
    // Each call renders again and gives a fresh stream over the UTF-8 bytes, so the stream can be
    // read once per call.
    return new ByteArrayInputStream(JSONBuilder.render(json.build()).getBytes(StandardCharsets.UTF_8));
  }

  @Override
  public String toString() {
    return id() + ":" + name;
  }

  private String name;
  private String title;
  private String description;
  /**
   * Final and set here, so requiredRole and module can always add without a null check.
   */
  private final List<String> requiredRoles = new ArrayList<>();
  private final List<String> modules = new ArrayList<>();
}
