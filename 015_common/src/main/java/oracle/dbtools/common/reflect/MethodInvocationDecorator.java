/*
 * Supplies pass-through hooks around a proxied call: before returns the invocation unchanged,
 * after returns the result and onException returns the same throwable. Subclasses override the
 * hooks they need.
 */
package oracle.dbtools.common.reflect;

import java.lang.reflect.InvocationTargetException;

/**
 * Decorates an {@link InvocationHandler}.
 */
public class MethodInvocationDecorator {
  
  public Object after(MethodInvocation invocation, Object result) throws InvocationTargetException {
    return result;
  }
  
  public MethodInvocation before(MethodInvocation invocation) throws InvocationTargetException {
    return invocation;
  }
  
  public Object identity(Object target, Class<?> type) {
    return target;
  }
  
  public Throwable onException(Throwable e, MethodInvocation invocation) {
    return e;
  }
  
  public Object isSelfClose(MethodInvocation invocation) {
    return null;
  }

}
