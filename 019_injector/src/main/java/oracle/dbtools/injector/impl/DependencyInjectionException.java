package oracle.dbtools.injector.impl;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;

import oracle.dbtools.injector.DependencyNotAvailableTrait;
import oracle.dbtools.injector.InjectorException;
import oracle.dbtools.injector.InjectorLocalizable;
import oracle.dbtools.plugin.api.types.TypeDependencyNotAvailableException;

/**
 * {@link Exception} general base type for dependency injection error conditions.
 */
public class DependencyInjectionException extends InjectorException
{
  protected DependencyInjectionException( InjectorLocalizable message )
  {
    // A message-only error has a null cause.
    this( message , null );
  }
  
  protected DependencyInjectionException( InjectorLocalizable message , Throwable cause )
  {
    super( message , cause );
  }
  
  /**
   * @return a new exception indicating a dependency cannot be created for the specified element.
   */
  static DependencyInjectionException cannotCreateDependency( String name, Type type )
  {
    return new DependencyInjectionException( message( "CANNOT_CREATE_DEPENDENCY", "Cannot create dependency for: {0} with type: {1}", name , type ) );
  }

  /**
   * @return a new exception indicating the specified element cannot be accessed.
   */
  static DependencyInjectionException illegalAccess( Object member, IllegalAccessException e )
  {
    return new DependencyInjectionException( message( "ILLEGAL_ACCESS", "Could not access: {0}", member ), e );
  }

  /**
   * @return a new exception indicating the specified element was invoked with an illegal argument.
   */
  static DependencyInjectionException illegalArgument( Object member, IllegalArgumentException e )
  {
    return new DependencyInjectionException( message( "ILLEGAL_ARGUMENT", "Could not invoke: {0} because an illegal argument was passed", member ), e );
  }

  /**
   * @return a new exception indicating the specified type cannot be instantiated.
   */
  static DependencyInjectionException instantationError( Class<?> type, Throwable cause )
  {
    // A missing dependency behind an instantiation failure is reported as a missing-dependency
    // error rather than a generic instantiation error.
    if ( cause instanceof TypeDependencyNotAvailableException)
    {
      return MissingDependencyException.noProvider( (TypeDependencyNotAvailableException)cause );
    }
    return new DependencyInjectionException( message( "INSTANTIATION_ERROR", "Error instantiating: {0}", type ), cause );
  }

  /**
   * @return a new exception indicating the specified element cannot be invoked
   */
  static DependencyInjectionException invocationError( Object member, InvocationTargetException e )
  {
    // The reflective wrapper is unwrapped first, because only the target exception can carry
    // DependencyNotAvailableTrait.
    Throwable cause = e.getCause();
    
    if ( cause instanceof DependencyNotAvailableTrait)
    {
      // This branch builds the error from the trait's type alone and does not attach the wrapped
      // exception as a cause.
      return MissingDependencyException.noProvider( ( (DependencyNotAvailableTrait)cause ).type() );
    }
    // The message shows the underlying cause, while the exception chain keeps the
    // InvocationTargetException so the full stack stays available.
    return new DependencyInjectionException( message( "INVOCATION_ERROR", "Could not invoke: {0}, due to the following error: {1}", member, e.getCause() ), e );
  }

  /**
   * @return a new exception indicating an I/O error has occurred trying to read the services descriptor
   */
  static DependencyInjectionException ioError( IOException e )
  {
    return new DependencyInjectionException( message( "IO_ERROR", "Error reading services descriptor" ), e );
  }

  /**
   * @return a new error indicating an <code>Iterable</code> instance whose type parameter is itself generic cannot be injected.
   */
  static DependencyInjectionException iterableWithGenericTypeParameter( String name, Type type )
  {
    return new DependencyInjectionException( message( "ITERABLE_WITH_GENERIC_TYPE_PARAMETER", "Error injecting: {0} the generic type of a Iterable<T> instance cannot itself be a generic type: {1}", name , type ) );
  }

  /**
   * @return a new exception indicating no providers have been defined
   */
  static DependencyInjectionException noProvidersFound()
  {
    return new DependencyInjectionException( message( "NO_PROVIDERS_FOUND", "There are no providers defined" ) );
  }
  
  /**
   * @return a new exception indicating that a provider has attempted to provide an element
   * that is not actually an instance of the service contract which is being provided.
   */
  public static DependencyInjectionException notAnInstanceOfType( Class<?> type, Class<?> expectedType )
  {
    return new DependencyInjectionException( message( "NOT_AN_INSTANCE_OF_TYPE", "Type: {0} states it provides type: {1}, but it is not an instance of the specified type", type, expectedType ) );
  }

  /**
   * @return a new error indicating a <code>Provider</code> instance whose type parameter is itself generic cannot be injected.
   */
  static DependencyInjectionException providerWithGenericTypeParameter( String member, Type type )
  {
    return new DependencyInjectionException( message( "PROVIDER_WITH_GENERIC_TYPE_PARAMETER", "Error injecting: {0} the generic type of a Provider<T> instance cannot itself be a generic type: {1}", member, type ) );
  }

  /**
   * @return a new error indicating a class declares more than one constructor annotated with <code>@Inject</code>
   */
  static DependencyInjectionException tooManyConstructors( Class<?> type )
  {
    return new DependencyInjectionException( message( "TOO_MANY_ANNOTATED_CONSTRUCTORS", "Service: {0} is ambiguous, declares more than one constructor annotated with @Inject", type ) );
  }
  

  /**
   * Every factory goes through this method, so each id is looked up against InjectorMessages. The
   * text is the default wording, and {0}, {1} are filled from the arguments in order.
   */
  protected static InjectorLocalizable message( String id, String text, Object... arguments )
  {
    return translatableMessage( InjectorMessages.class, id, text, arguments );
  }
  
  /**
   * Keep this value fixed so that serialized forms of this exception stay compatible.
   */
  private static final long serialVersionUID = -184645682988160927L;
}
