/*
 * Extends the injector's field descriptor so a field marked @Provides counts as injectable when
 * the base rules reject it. It also computes the service types an instance held in such a field
 * provides.
 */
package oracle.dbtools.common.di;

import java.lang.reflect.Field;
import java.util.LinkedHashSet;
import java.util.Set;

import oracle.dbtools.injector.impl.DefaultInstanceDescriptor;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeQualifier;

class AnnotatedInstanceDescriptor extends DefaultInstanceDescriptor {
  @Override
  protected TypeQualifier<?> isInjectable(Field field) {
    TypeQualifier<?> super_ = super.isInjectable(field);
    if (super_ == null) {
      Provides annotation = field.getAnnotation(Provides.class);
      if (annotation != null) {
        super_ = TypeQualifier.provides(field.getType());
      }
    }
    return super_;
  }

  protected Set<Class<?>> inferProviders(Field field, Object instance) {
    Set<Class<?>> result = new LinkedHashSet<Class<?>>();
    if (instance != null) {
      Provides annotation = field.getAnnotation(Provides.class);
      if (annotation != null) {
        Class<?> serviceType = instance.getClass();
        for (Class<?> type : annotation.value()) {
          if (type.isAssignableFrom(serviceType)) {
            result.add(type);
          }
        }
      }
      if (result.isEmpty()) {
        result.add(field.getType());
      }
    }
    return result;
  }

  AnnotatedInstanceDescriptor(Set<Class<?>> ignoredServiceTypes, Field field) {
    super(ignoredServiceTypes, field);
  }

}
