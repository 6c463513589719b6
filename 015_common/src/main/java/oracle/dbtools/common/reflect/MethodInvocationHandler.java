/*
 * Dispatches each proxy call to a target object through a MethodInvocationDecorator. before may
 * replace the invocation, the resulting method runs reflectively on the resulting target, and
 * after may replace the result. Failures are passed to Closeables.close along with any result
 * already produced, then leave as exceptions.
 */
package oracle.dbtools.common.reflect;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import oracle.dbtools.common.util.Closeables;

public class MethodInvocationHandler implements InvocationHandler {

  final Object target;
  private final MethodInvocationDecorator decorator;
    
  public MethodInvocationHandler(Object target, MethodInvocationDecorator decorator) {
    this.target = target;
    this.decorator = decorator;
  }
  
  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    Object result = null;
    MethodInvocation original = new MethodInvocation(proxy, target, method, args);
    // Runs outside the try, so an exception from before propagates as is.
    MethodInvocation modifiedInvocation = decorator.before(original);
    try {
      result = modifiedInvocation.method().invoke(modifiedInvocation.target(), modifiedInvocation.parameters());
      Object modifiedResult = decorator.after(modifiedInvocation, result);
      return modifiedResult;
    } catch (InvocationTargetException e) {
      Closeables.close(result);
      // The cause is what the invoked method threw; it, rather than the reflective wrapper, is
      // given to onException, and the throwable that hook returns is thrown.
      Throwable t = e.getCause();
      for(Class<?> ex : method.getExceptionTypes()) {
        if(ex.isAssignableFrom(t.getClass())) {
          throw decorator.onException(t, modifiedInvocation);
        }
      }
      throw decorator.onException(t, modifiedInvocation);
    } catch (Throwable t) {
      Closeables.close(result);
      throw t;
    }
  }
  
}
