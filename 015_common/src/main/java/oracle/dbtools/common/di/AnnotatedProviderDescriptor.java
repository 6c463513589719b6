/*
 * Computes the service types a provider class offers, preferring its @Provides list over a default
 * descriptor. Listed types in the ignored set are skipped, and each other listed type must be a
 * supertype of the class. When the annotation is absent or every listed type is ignored, the
 * default descriptor's answer is used.
 */
package oracle.dbtools.common.di;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import oracle.dbtools.injector.ProviderDescriptor;
import oracle.dbtools.plugin.api.di.annotations.Provides;

final class AnnotatedProviderDescriptor implements ProviderDescriptor {
  @Override
  public Set<Class<?>> provides() {
    Set<Class<?>> provides = Collections.emptySet();
    Provides descriptor = type.getAnnotation(Provides.class);
    if (descriptor == null) {
      provides = defaultDescriptor.provides();
    } else {
      Class<?>[] explicit = descriptor.value();
      Set<Class<?>> filtered = new LinkedHashSet<Class<?>>(provides.size());
      for (Class<?> expected : explicit) {
        if (!ignoredServiceTypes.contains(expected)) {
          // A listed type the class neither extends nor implements fails with notAnInstanceOfType
          // instead of being dropped.
          if (!expected.isAssignableFrom(type)) {
            throw oracle.dbtools.injector.impl.DependencyInjectionException.notAnInstanceOfType(
                type, expected);
          }
          filtered.add(expected);
        }
      }
      provides = filtered;
      if (provides.isEmpty()) {
        provides = defaultDescriptor.provides();
      }
    }
    return provides;
  }

  @SafeVarargs
  static Set<Class<?>> asSet(Class<?>... items) {
    return new LinkedHashSet<Class<?>>(Arrays.asList(items));
  }

  AnnotatedProviderDescriptor(ProviderDescriptor defaultDescriptor,
      Set<Class<?>> ignoredServiceTypes, Class<?> type) {
    this.defaultDescriptor = defaultDescriptor;
    this.ignoredServiceTypes = ignoredServiceTypes;
    this.type = type;
  }

  private final ProviderDescriptor defaultDescriptor;
  private final Set<Class<?>> ignoredServiceTypes;
  private final Class<?> type;
}
