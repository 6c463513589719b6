/*
 * Records one reflective call, with its proxy, target, method and arguments, in final fields that
 * MethodInvocationHandler passes through MethodInvocationDecorator hooks. To alter a call, a hook
 * calls modify to get a Builder pre-filled with the current values, changes what it needs and
 * builds a new instance.
 */
package oracle.dbtools.common.reflect;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.dbtools.common.util.Iterables;

/**
 * Captures a method {@link Method} along with its parameters.
 */
public class MethodInvocation {
  
  private final Method method;
  private final Object[] parameters;
  private final Object proxy;
  private final Object target;
  
  /**
   * Package-private, so outside code gets new instances only through modify and Builder.build.
   */
  MethodInvocation(Object proxy, Object target, Method method, Object[] parameters) {
    this.proxy = proxy;
    this.target = target;
    this.method = method;
    this.parameters = parameters;
  }

  public Method method() {
    return method;
  }

  public Builder modify() {
    return new Builder().method(method).parameters(parameters).proxy(proxy).target(target);
  }

  public Object[] parameters() {
    // Returns the array itself, so writing into it changes this invocation's arguments; it may be
    // null for a proxy call with no arguments.
    return parameters;
  }

  public Object proxy() {
    return proxy;
  }

  public Object target() {
    return target;
  }

  @Override
  public String toString() {
    // Proxy and target are left out of the text; a null argument array prints as parameters=null.
    StringBuilder builder = new StringBuilder();
    builder.append("MethodInvocation [method=");
    builder.append(method);
    builder.append(", parameters=");
    builder.append(Arrays.toString(parameters));
    builder.append("]");
    return builder.toString();
  }
  
  public static class Builder {

    private Method method;
    private final List<Object> parameters = new ArrayList<Object>();
    private Object proxy;
    private Object target;
    
    Builder() {
    }

    public MethodInvocation build() {
      // Copies the collected arguments into a new array, so later builder changes do not reach the
      // built invocation.
      Object[] params = parameters.toArray(new Object[parameters.size()]);
      return new MethodInvocation(proxy, target, method, params);
    }
    
    public Builder method(Method method) {
      this.method = method;
      return this;
    }
    
    public Builder parameters(Object... parameters) {
      // Replaces rather than appends: earlier arguments are cleared before the new ones are added.
      this.parameters.clear();
      Iterables.add(this.parameters, Iterables.iterable(parameters));
      return this;
    }
    
    public Builder proxy(Object proxy) {
      this.proxy = proxy;
      return this;
    }
    
    public Builder target(Object target) {
      this.target = target;
      return this;
    }
    
  }
  
}
