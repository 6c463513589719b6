/*
 * Tests the injector through Services and Injectors using small classes marked with @Provides. The
 * cases are the order in which providers of one type are returned, a constructor cycle refused at
 * build, and a cycle broken by Provider. They also cover missing dependencies, which fail at
 * acquire unless the parameter is @Optional, and application scope shared with a child scope. The
 * last tests check a close hook that runs once, a builder that resolves from the parent it is
 * given, and the list of classes that provide a type.
 */
package oracle.dbtools.injector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Provider;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.di.Dependencies;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.injector.impl.CyclicDependencyException;
import oracle.dbtools.injector.impl.MissingDependencyException;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * The injector's rules, driven through the program's own entry points ({@link Services},
 * {@link Injectors}).
 */
class InjectorTest {

    interface Greeter {
    }

    /**
     * No priority is given, so it comes after both classes that have one.
     */
    @Provides
    public static class Plain implements Greeter {
    }

    @Provides
    @Priority(10)
    public static class High implements Greeter {
    }

    @Provides(Greeter.class)
    @Priority(1)
    public static class Low implements Greeter, Runnable {
        @Override
        public void run() {
        }
    }

    @Test
    void providersComeByProvidedTypeHighestPriorityFirstAfterAddedInstances() {
        final Greeter added = new Greeter() {
        };
        // The classes are added as Plain, Low, High, and the expected order below differs, so
        // selection does not follow the order in which classes were added.
        final Services services = Services.builder().add(Plain.class, Low.class, High.class)
                .add(Greeter.class, added).build();

        final List<Class<?>> order = new ArrayList<>();
        for (final Greeter greeter : services.select(Greeter.class)) {
            order.add(greeter.getClass());
        }
        // The added instance comes first, then the classes by priority: High at 10, Low at 1, then
        // Plain with none.
        assertEquals(List.of(added.getClass(), High.class, Low.class, Plain.class), order);
        // acquire returns the first entry of that order, the added instance.
        assertSame(added, services.acquire(Greeter.class));
        assertTrue(services.select(Runnable.class).isUnsatisfied(), "Low provides only Greeter");
    }

    /**
     * Chicken and Egg each need the other in their constructor, so neither can be made first.
     */
    @Provides
    public static class Chicken {
        @Inject
        Chicken(final Egg egg) {
        }
    }

    @Provides
    public static class Egg {
        @Inject
        Egg(final Chicken chicken) {
        }
    }

    @Test
    void directCycleIsRefused() {
        final Services.Builder builder = Services.builder().add(Chicken.class).add(Egg.class);
        // The cycle is found when build is called, before anything is acquired.
        assertThrows(CyclicDependencyException.class, builder::build);
    }

    /**
     * Taking Provider<Child> puts off making Child until get is called, which breaks the cycle.
     */
    @Provides
    public static class Parent {
        @Inject
        Parent(final Provider<Child> child) {
            this.child = child;
        }

        final Provider<Child> child;
    }

    @Provides
    public static class Child {
        @Inject
        Child(final Parent parent) {
            this.parent = parent;
        }

        final Parent parent;
    }

    @Test
    void cycleThroughProviderIsAllowed() {
        final Services services = Services.builder().add(Parent.class).add(Child.class).build();
        final Parent parent = services.acquire(Parent.class);
        // Child receives the same Parent instance that was acquired, so within one scope Parent is
        // made once and reused.
        assertSame(parent, parent.child.get().parent);
    }

    @Provides
    public static class NeedsGreeter {
        @Inject
        NeedsGreeter(final Greeter greeter) {
        }
    }

    @Provides
    public static class NeedsNeedsGreeter {
        @Inject
        NeedsNeedsGreeter(final NeedsGreeter needs) {
        }
    }

    @Provides
    public static class MayUseGreeter {
        @Inject
        MayUseGreeter(@Optional final Greeter greeter, @Optional final NeedsNeedsGreeter needs) {
            this.greeter = greeter;
            this.needs = needs;
        }

        final Greeter greeter;
        final NeedsNeedsGreeter needs;
    }

    @Test
    void missingDependencyIsReportedUnlessOptionalEvenWhenMissingFurtherDown() {
        // No Greeter is registered, yet build succeeds; the missing dependency only shows when an
        // instance is acquired.
        final Services services = Services.builder().add(NeedsGreeter.class).add(NeedsNeedsGreeter.class).add(MayUseGreeter.class).build();
        final MissingDependencyException e = assertThrows(MissingDependencyException.class,
                () -> services.acquire(NeedsGreeter.class));
        // The message must name the missing type.
        assertTrue(String.valueOf(e.getMessage()).contains(Greeter.class.getSimpleName()), e.getMessage());
        // The failure carries through one level: NeedsNeedsGreeter fails because NeedsGreeter
        // cannot be made.
        assertThrows(MissingDependencyException.class, () -> services.acquire(NeedsNeedsGreeter.class));
        assertNull(services.acquire(MayUseGreeter.class).greeter);
        // needs is null because NeedsNeedsGreeter cannot be made, even though it is registered;
        // optional covers failures further down the chain.
        assertNull(services.acquire(MayUseGreeter.class).needs);
    }

    @Provides
    @ApplicationScoped
    public static class AppWide {
    }

    @Provides
    public static class PerScope {
    }

    @Test
    void applicationScopedIsSharedWithChildScopeOthersAreNot() {
        final Services app = Services.builder().add(AppWide.class).add(PerScope.class).build();
        // extend builds a child scope named request on top of app.
        final Services request = app.extend().build("request");

        // AppWide is application scoped, so the child returns the parent's instance.
        assertSame(app.acquire(AppWide.class), request.acquire(AppWide.class));
        // PerScope gets a separate instance in each scope, but within the request scope it is
        // reused.
        assertNotSame(app.acquire(PerScope.class), request.acquire(PerScope.class));
        assertSame(request.acquire(PerScope.class), request.acquire(PerScope.class));
    }

    @Test
    void closeHookRunsOnceAndOnlyOnClose() {
        final AtomicInteger closed = new AtomicInteger();
        // The injector is named app, with ApplicationScoped as its scope annotation; onClose
        // registers the hook.
        final Injector injector = new Injectors(Injectors.class.getClassLoader())
                .builder("app", ApplicationScoped.class).onClose(closed::incrementAndGet).build();

        assertFalse(injector.isClosed());
        assertEquals(0, closed.get());
        injector.close();
        // The second close leaves the counter at 1, so the hook runs once however many times close
        // is called.
        injector.close();
        assertTrue(injector.isClosed());
        assertEquals(1, closed.get());
    }

    @Test
    void builderByNameKeepsTheParentItIsGiven() {
        final Injectors injectors = new Injectors(Injectors.class.getClassLoader());
        final Greeter greeter = new Greeter() {
        };
        final Injector parent = injectors.builder("app", ApplicationScoped.class).add(Greeter.class, greeter).build();
        final Injector.Builder builder = injectors.builder("request", ApplicationScoped.class).parent(parent);

        // The builder already resolves Greeter through the parent before build is called.
        assertSame(greeter, builder.select(Greeter.class).get());
        assertSame(greeter, builder.build().select(Greeter.class).get());
    }

    @Test
    void providersOfAQualifierAreTheProvidingClasses() {
        final Services services = Services.builder().add(Plain.class, Low.class, High.class).build();

        final List<Class<?>> providers = new ArrayList<>();
        // providers returns the classes that provide Greeter, in the same priority order as
        // select; no instance is added here.
        for (final Class<?> provider : services.acquire(Dependencies.class).providers(TypeQualifier.provides(Greeter.class))) {
            providers.add(provider);
        }
        assertEquals(List.of(High.class, Low.class, Plain.class), providers);
    }
}
