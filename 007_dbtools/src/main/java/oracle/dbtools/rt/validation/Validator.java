package oracle.dbtools.rt.validation;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.rt.ResourceTemplateMessages;

/**
 * Checks the fields of objects against the validation rules that annotate them: each annotation
 * marked {@link Constraint} is checked with the validators it names, and with the rules that
 * annotate it in turn.
 */
@Service
public class Validator {

	/** The rules each object breaks, in field order. */
	@SafeVarargs
	public final <T> List<ConstraintViolation<T>> validate(final T... objects) {
		final List<ConstraintViolation<T>> violations = new ArrayList<>();
		for (final T object : objects) {
			validate(object, violations);
		}
		// One list holds the violations of all the objects, in argument order. It is empty when no
		// rule is broken.
		return violations;
	}

	/** The rules each object breaks, in field order. */
	public <T> List<ConstraintViolation<T>> validate(final Iterable<T> objects) {
		final List<ConstraintViolation<T>> violations = new ArrayList<>();
		for (final T object : objects) {
			validate(object, violations);
		}
		return violations;
	}

	private <T> void validate(final T object, final List<ConstraintViolation<T>> violations) {
		// A null object is skipped and breaks no rule, even one marked NotNull.
		if (object == null) {
			return;
		}
		// Walks up from the runtime class, so inherited fields are checked too, the subclass's
		// first. Object has no rules and is skipped.
		for (Class<?> type = object.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
			for (final Field field : type.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers())) {
					continue;
				}
				for (final Annotation constraint : field.getAnnotations()) {
					if (constraint.annotationType().isAnnotationPresent(Constraint.class)) {
						// Needed to read private fields.
						field.setAccessible(true);
						final Object value;
						try {
							value = field.get(object);
						} catch (final IllegalAccessException e) {
							throw new IllegalStateException(e);
						}
						// a rule on an array field is a rule on each of its values
						for (final Object each : value instanceof Object[] ? (Object[]) value : new Object[] { value }) {
							// A primitive array is not an Object[], so it is checked as one value.
							// An empty Object[] checks nothing. A null field is checked once, as
							// null.
							check(constraint, object, field.getName(), each, violations);
						}
					}
				}
			}
		}
	}

	/** Checks the value against the rule and the rules composing it; stops at the first broken. */
	private <T> boolean check(final Annotation constraint, final T object, final String property, final Object value,
			final List<ConstraintViolation<T>> violations) {
		// Composing rules are checked first, depth first. When one is broken, it records its own
		// violation and the outer rule adds none.
		for (final Annotation composing : constraint.annotationType().getAnnotations()) {
			if (composing.annotationType().isAnnotationPresent(Constraint.class)
					&& !check(composing, object, property, value, violations)) {
				return false;
			}
		}
		// Only the first validator that fails is recorded; the later ones are not run.
		for (final Class<? extends ConstraintValidator<?, ?>> type : constraint.annotationType()
				.getAnnotation(Constraint.class).validatedBy()) {
			if (!isValid(type, constraint, value)) {
				violations.add(new ConstraintViolation<>(object, property, value, message(constraint)));
				return false;
			}
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	private static boolean isValid(final Class<? extends ConstraintValidator<?, ?>> type, final Annotation constraint,
			final Object value) {
		try {
			// A new validator for each value, so a validator needs a no-argument constructor and
			// keeps no state from one value to the next.
			final ConstraintValidator<Annotation, Object> validator = (ConstraintValidator<Annotation, Object>) type
					.getDeclaredConstructor().newInstance();
			validator.initialize(constraint);
			return validator.isValid(value);
		} catch (final InvocationTargetException | InstantiationException | IllegalAccessException
				| NoSuchMethodException e) {
			// Failures to create a validator become unchecked. Exceptions thrown by isValid are
			// not caught here.
			throw new IllegalStateException("Cannot use validator " + type.getName(), e);
		}
	}

	/**
	 * The rule's message: a braced message is the key of a text in the resource templates
	 * messages, any other is used as it is.
	 */
	private static Translatable message(final Annotation constraint) {
		String message = constraint.annotationType().getSimpleName();
		try {
			final Method method = constraint.annotationType().getMethod("message");
			message = String.valueOf(method.invoke(constraint));
		} catch (final NoSuchMethodException e) {
			// a rule without a message of its own is named by its annotation
		} catch (final IllegalAccessException | InvocationTargetException e) {
			throw new IllegalStateException(e);
		}
		// "{oracle.dbtools.rt.validation.NotNull.message}" gives the key
		// "oracle.dbtools.rt.validation.NotNull.message", which is also its fallback text.
		if (message.startsWith("{") && message.endsWith("}")) {
			final String key = message.substring(1, message.length() - 1);
			return new TranslatableMessage(ResourceTemplateMessages.class, key, key);
		}
		return new TranslatableMessage(message);
	}
}
