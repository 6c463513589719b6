/*
 * Presents a reflective Constructor as a javax.lang.model ExecutableElement, so code written
 * against the annotation-processing element API can be run on loaded classes. Queries the
 * Constructor can answer are read from it directly. Related elements are wrapped on each call in
 * new TypeElementFixture, VariableElementFixture and TypeMirrorFixture objects. No state is kept
 * besides the wrapped constructor, so each accessor reflects the constructor as it is at call
 * time.
 */
package oracle.dbtools.common.reflect;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.AnnotationValue;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ElementVisitor;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.Name;
import javax.lang.model.element.TypeParameterElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.TypeMirror;

/**
 * Construct {@link ExecutableElement}s for {@link Constructor}s.
 */
class ConstructorFixture implements ExecutableElement {
  
  /**
   * The reflected constructor that the answering methods read from; set once in the constructor
   * and never replaced.
   */
  private final Constructor<?> ctor;

  /** 
   * Creates a new {@link ConstructorFixture}.
   */
  public ConstructorFixture(Constructor<?> ctor) {
    this.ctor = ctor;
  }
  
  @Override
  public <R, P> R accept(ElementVisitor<R, P> v, P p) {
    AnnotationProcessorRuntime.unimplemented();
    return null;
  }

  @Override
  public TypeMirror asType() {
    AnnotationProcessorRuntime.unimplemented();
    return null;
  }

  @Override
  public <A extends Annotation> A getAnnotation(Class<A> annotationType) {
    // Delegates to Constructor.getAnnotation, which returns null when the annotation type is not
    // present on the constructor.
    return ctor.getAnnotation(annotationType);
  }

  @Override
  public List<? extends AnnotationMirror> getAnnotationMirrors() {
    AnnotationProcessorRuntime.unimplemented();
    return null;
  }

  @Override
  public <A extends Annotation> A[] getAnnotationsByType(Class<A> annotationType) {
    AnnotationProcessorRuntime.unimplemented();
    return null;
  }

  @Override
  public AnnotationValue getDefaultValue() {
    AnnotationProcessorRuntime.unimplemented();
    return null;
  }

  @Override
  public List<? extends Element> getEnclosedElements() {
    AnnotationProcessorRuntime.unimplemented();
    return null;
  }

  @Override
  public Element getEnclosingElement() {
    // The enclosing element is the declaring class, wrapped anew on each call, so two calls give
    // distinct wrapper objects.
    return new TypeElementFixture(ctor.getDeclaringClass());
  }

  @Override
  public ElementKind getKind() {
    return ElementKind.CONSTRUCTOR;
  }

  @Override
  public Set<Modifier> getModifiers() {
    // Translates the constructor's reflective int modifier mask into the model's Modifier set
    // through AnnotationProcessorRuntime.
    return AnnotationProcessorRuntime.modifiers(ctor.getModifiers());
  }

  @Override
  public List<? extends VariableElement> getParameters() {
    List<VariableElement> parameters = new ArrayList<VariableElement>();
    // Pairs the i-th parameter type with the i-th row of parameter annotations, in declaration
    // order; e.g. a constructor (String, @X int) yields two elements, the second carrying X, and a
    // no-argument constructor yields an empty list.
    for (int i = 0; i < ctor.getParameterTypes().length; ++i) {
      Class<?> parameter = ctor.getParameterTypes()[i];
      Annotation[] annotations = ctor.getParameterAnnotations()[i];
      VariableElement element = new VariableElementFixture(parameter,  annotations);
      parameters.add(element);
    }
    return parameters;
  }

  @Override
  public TypeMirror getReceiverType() {
    AnnotationProcessorRuntime.unimplemented();
    return null;
  }

  @Override
  public TypeMirror getReturnType() {
    AnnotationProcessorRuntime.unimplemented();
    return null;
  }

  @Override
  public Name getSimpleName() {
    AnnotationProcessorRuntime.unimplemented();
    return null;
  }

  @Override
  public List<? extends TypeMirror> getThrownTypes() {
    // Wraps each exception class declared in the throws clause in a TypeMirrorFixture, keeping
    // declaration order; an empty list results when nothing is declared.
    List<TypeMirror> thrown = new ArrayList<TypeMirror>();
    Class<?>[] exceptions = ctor.getExceptionTypes();
    for (int i = 0; i < exceptions.length; ++i) {
      Class<?> exception = exceptions[i];
      TypeMirror mirror = new TypeMirrorFixture(exception);
      thrown.add(mirror);
    }
    return thrown;
  }

  @Override
  public List<? extends TypeParameterElement> getTypeParameters() {
    AnnotationProcessorRuntime.unimplemented();
    return null;
  }

  @Override
  public boolean isDefault() {
    AnnotationProcessorRuntime.unimplemented();
    return false;
  }

  @Override
  public boolean isVarArgs() {
    AnnotationProcessorRuntime.unimplemented();
    return false;
  }

  @Override
  public String toString() {
    // Uses the reflective form, such as "public a.B(int)", as the text of this element.
    return ctor.toString();
  }
  
}
