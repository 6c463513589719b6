/*
 * Finds and rewrites the values of named parameters, such as RETRY_COUNT or SERVICE_NAME, inside a
 * connect descriptor made of "(NAME = value)" pairs. Each Parameter has a Type, which gives a
 * value pattern, and a Complexity, which forbids parentheses, '=' and whitespace in a value. A
 * case-insensitive regex finds every "(NAME =" and yields ReplacementRegions with 1-based ordinals
 * and offsets. Replacements edit one StringBuilder in place, last match first, and set the changed
 * flag. Internal exceptions are turned into ConnectDescriptorMutatorException messages.
 */
package oracle.dbtools.common.config.db;

import java.util.ArrayDeque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.common.util.CharSequenceMixin;

public class ConnectDescriptorMutator {

	/**
	 * Kept so that toCharSequence hands back the caller's exact object while no replacement has
	 * taken effect.
	 */
	private final CharSequence orig;
	/**
	 * A StringBuilder input is used as is, so replacements also change the caller's builder.
	 */
	private final StringBuilder input;
	/**
	 * Each replace call ORs its result into this, so once true it stays true.
	 */
	private boolean changed;

	public ConnectDescriptorMutator(CharSequence input) {
		this.orig = input;
		this.input = input instanceof StringBuilder ? (StringBuilder) input : new StringBuilder(input);
		this.changed = false;
	}
	
	/**
	 * Any one of '(', '=' or ')' marks a descriptor; a bare name such as abc has none.
	 */
	private static final Pattern CONNDESC_DETECT_PAT = Pattern.compile("[(=)]");
	
	public static boolean containsConnectDescriptor(final CharSequence csq) {
		return csq != null && CONNDESC_DETECT_PAT.matcher(csq).find();
	}

	public final CharSequence toCharSequence() {
		return !isChanged() ? orig : input;
	}

	@Override
	public final String toString() {
		return toCharSequence().toString();
	}

	public final boolean isChanged() {
		return changed;
	}

	public static CharSequence[] find(CharSequence input, Parameter parameter) throws ConnectDescriptorMutatorException {
		return new ConnectDescriptorMutator(input).find(parameter);
	}

	/**
	 * Matches are pushed in document order, so pop returns the last one first, and filling ret
	 * from the end restores document order. For "(RETRY_COUNT=3)(RETRY_COUNT=5)" the result is
	 * {"3","5"}. Every value is validated, so one bad value fails the whole call.
	 */
	public CharSequence[] find(Parameter parameter) throws ConnectDescriptorMutatorException {
		try {
			ArrayDeque<ReplacementRegion> regions = parameter.findMatchingPositions(input);
			int regionCount = regions.size();
			CharSequence[] ret = new CharSequence[regionCount];
			while(!regions.isEmpty()) {
				ret[--regionCount] = parameter.validate(regions.pop()).toString();
			}
			return ret;
		} catch (InternalException e) {
			throw handleException(parameter, e);
		}
	}

	/**
	 * Replacement i goes to the match with ordinal i+1. The number of matches must equal the
	 * number of replacements exactly, and a single List argument is spread into its elements.
	 */
	public ConnectDescriptorMutator replace(Parameter parameter, Object... replacements) throws ConnectDescriptorMutatorException {
		try {
			this.changed |= parameter.replace(input, parameter.type.asCharSequenceArray(replacements));
			return this;
		} catch (InternalException e) {
			throw handleException(parameter, e);
		}
	}

	/**
	 * The same replacement goes to every match. ONE needs exactly one match, ALL needs at least
	 * one, and ANY accepts any count, including zero.
	 */
	public ConnectDescriptorMutator replace(Parameter parameter, Object replacement, Constraint constraint) throws ConnectDescriptorMutatorException {
		try {
			this.changed |= parameter.replace(input, parameter.type.asCharSequence(replacement), constraint);
			return this;
		} catch (InternalException e) {
			throw handleException(parameter, e);
		}
	}

	/**
	 * Only the match whose 1-based ordinal equals the given one is rewritten. Fewer matches than
	 * that ordinal fails as a MINIMUM count.
	 */
	public ConnectDescriptorMutator replace(Parameter parameter, Object replacement, int ordinal)
			throws ConnectDescriptorMutatorException {
		try {
			this.changed |= parameter.replace(input, parameter.type.asCharSequence(replacement, ordinal));
			return this;
		} catch (InternalException e) {
			throw handleException(parameter, e);
		}
	}

	/**
	 * If the bad value is a ReplacementRegion, text already in the descriptor failed validation;
	 * any other value is the caller's replacement. A count failure maps EXACT to foundNotExact and
	 * MINIMUM to foundNotEnough.
	 */
	private ConnectDescriptorMutatorException handleException(Parameter parameter, InternalException t) {
		if (t instanceof InvalidValueException) {
			InvalidValueException e = (InvalidValueException) t;
			CharSequence csq = e.getValue();
			if (csq instanceof ReplacementRegion) {
				return new ConnectDescriptorMutatorException(ConnectDescriptorMutatorException.invalidValue(input, parameter, csq), e);
			} else {
				return new ConnectDescriptorMutatorException(ConnectDescriptorMutatorException.invalidReplacement(input, parameter, csq), e);
			}
		} else {
			FoundQuantifierException e = (FoundQuantifierException) t;
			int found = e.getFound();
			int expected = e.getExpected();
			Quantifier quantifier = e.getQuantifier();
			switch (quantifier) {
			case EXACT:
				return new ConnectDescriptorMutatorException(ConnectDescriptorMutatorException.foundNotExact(input, parameter, found, expected), e);
			default:
			case MINIMUM:
				return new ConnectDescriptorMutatorException(ConnectDescriptorMutatorException.foundNotEnough(input, parameter, found, expected), e);
			}
		}
	}

	/**
	 * The constant's name is put verbatim into the search regex, so it must spell the descriptor
	 * keyword; case is ignored.
	 */
	public static enum Parameter {
		RETRY_COUNT(Type.NATURAL_NUMBER),
		SERVICE_NAME(Type.NET_SERVICE_NAME);

		private final Type type;
		
		private Parameter(final Type type) {
			this.type = type;
		}

		private ArrayDeque<ReplacementRegion> findMatchingPositions(CharSequence input) {
			return Type.findMatchingPositions(this, input);
		}

		/**
		 * Gives false instead of throwing, for null and empty values as well.
		 */
		public boolean isValid(final CharSequence csq) {
			try {
				validate(csq);
				switch(this) {
				default:
					break;
				}
				return true;
			} catch(InternalException e) {
				return false;
			}
		}

		/**
		 * Null and empty values are rejected here, before the Type and Complexity checks run.
		 */
		private CharSequence validate(CharSequence value) throws InternalException {
			if (value == null || value.length() == 0) {
				throw new InvalidValueException(value);
			}
			switch (this) {
			default:
				return type.validate(value);
			}
		}

		/**
		 * A null result leaves the existing text unchanged. For RETRY_COUNT with target 5 and
		 * replacement 3 the result is 3; with target 3 and replacement 5 it is null, so 3 stays.
		 */
		private CharSequence approveReplace(CharSequence target, CharSequence replacement) {
			switch (this) {
			case RETRY_COUNT:
				// only lower the retry count, never raise it
				if (Integer.valueOf(replacement.toString()) < Integer.valueOf(target.toString())) {
					return replacement;
				}
				return null;
			default:
				return replacement;
			}
		}

		/**
		 * The existing value and the replacement are both validated before approveReplace decides.
		 */
		private boolean replace(StringBuilder input, CharSequence[] replacements) throws InternalException {
			final int expected = replacements.length;
			return type.replace(this, input, found -> {
				if (found != expected) {
					throw new FoundQuantifierException(found, expected, Quantifier.EXACT);
				}
			}, region -> {
				validate(region);
				final CharSequence replacement = replacements[region.getOrdinal() - 1];
				return approveReplace(region, validate(replacement));
			});
		}

		private boolean replace(StringBuilder input, CharSequence replacement, Constraint constraint) throws InternalException {
			return type.replace(this, input, found -> {
				// ONE is also the default. ALL throws on zero matches and then falls through to
				// ANY's break.
				switch(constraint) {
				default:
				case ONE:
					if(found != 1) {
						throw new FoundQuantifierException(found, 1, Quantifier.EXACT);
					}
					break;
				case ALL:
					if (found == 0) {
						throw new FoundQuantifierException(found, 1, Quantifier.MINIMUM);
					}
				case ANY:
					break;
				}
			}, region -> {
				validate(region);
				return approveReplace(region, validate(replacement));
			});
		}

		private boolean replace(StringBuilder input, CharSequenceOrdinal replacement) throws InternalException {
			return type.replace(this, input, found -> {
				if (found < replacement.getOrdinal()) {
					throw new FoundQuantifierException(found, replacement.getOrdinal(), Quantifier.MINIMUM);
				}
			}, region -> {
				validate(region);
				// Other ordinals return null and are left untouched.
				if (region.getOrdinal() != replacement.getOrdinal()) {
					return null;
				}
				return approveReplace(region, validate(replacement));
			});
		}
	}

	/**
	 * Runs with the match count before any edit, so a count failure leaves the input unmodified.
	 */
	@FunctionalInterface
	private interface PreValidation {
		void validate(int found) throws FoundQuantifierException;
	}

	/**
	 * Returns the text to write over the region, or null to keep it.
	 */
	@FunctionalInterface
	private static interface ReplaceStrategy {
		CharSequence replace(ReplacementRegion region) throws InternalException;
	}
	
	private static enum Type {
		/**
		 * "0" or digits with no leading zero: "07" is rejected.
		 */
		NATURAL_NUMBER(Complexity.PRIMITIVE, Pattern.compile("0|[1-9][0-9]*")),
		/**
		 * Must start with a letter, then letters, digits or underscores, then optional
		 * dot-separated segments: "sales.us" passes, "1abc" fails.
		 */
		NET_SERVICE_NAME(Complexity.PRIMITIVE, Pattern.compile("[A-Za-z][A-Za-z0-9_]*([.](([A-Za-z0-9][-][A-za-z0-9])|[A-Za-z0-9])+)*"));

		private final Complexity complexity;
		private final Pattern pattern;

		private Type(final Complexity complexity, final Pattern pattern) {
			this.complexity = complexity;
			this.pattern = pattern;
		}

		/**
		 * A null value stays null, and the later validate rejects it as an invalid replacement.
		 */
		private CharSequence asCharSequence(Object value) {
			if (value == null) {
				return null;
			}
			switch (this) {
			default:
				return value.toString();
			}
		}

		private CharSequenceOrdinal asCharSequence(Object value, int ordinal) {
			CharSequence csq = asCharSequence(value);
			if (csq == null) {
				return null;
			}
			return new CharSequenceOrdinal(csq, ordinal);
		}

		/**
		 * Ordinals start at 1, so they line up with the ordinals of the matched regions.
		 */
		private CharSequence[] asCharSequenceArray(Object[] values) {
			if (values.length == 1 && values[0] instanceof List) {
				return asCharSequenceArray((List<?>) values[0]);
			} else {
				final CharSequence[] valueArray = new CharSequence[values.length];
				for (int i = 0; i < values.length; i++) {
					final int ordinal = i + 1;
					valueArray[i] = asCharSequence(values[i], ordinal);
				}
				return valueArray;
			}
		}

		private CharSequence[] asCharSequenceArray(List<?> values) {
			final CharSequence[] valueArray = new CharSequence[values.size()];
			int i = 0;
			for (final Object value : values) {
				final int ordinal = i + 1;
				valueArray[i++] = asCharSequence(value, ordinal);
			}
			return valueArray;
		}

		private static ArrayDeque<ReplacementRegion> findMatchingPositions(Parameter parameter, CharSequence input) {
			return Complexity.findMatchingPositions(parameter, input);
		}

		/**
		 * The Complexity check for forbidden characters runs first; after it, the whole value must
		 * match the Type's pattern.
		 */
		private CharSequence validate(CharSequence value) throws InternalException {
			this.complexity.validate(value);
			if (!pattern.matcher(value).matches()) {
				throw new InvalidValueException(value);
			}
			switch (this) {
			default:
				return value;
			}
		}

		/**
		 * Finds the regions, checks the count with preValidation, then asks replaceStrategy for
		 * each region's new text. The result is true only if at least one write happened.
		 */
		private boolean replace(Parameter parameter, StringBuilder input, PreValidation preValidation, ReplaceStrategy replaceStrategy) throws InternalException {
			boolean changed = false;
			ArrayDeque<ReplacementRegion> regions = findMatchingPositions(parameter, input);
			int found = regions.size();
			preValidation.validate(found);
			if (found > 0) {
				// regions are popped last match first, so earlier offsets stay valid
				while (!regions.isEmpty()) {
					// If a region fails validation partway through, edits already written to later
					// regions stay in input.
					ReplacementRegion region = regions.pop();
					CharSequence replacement = replaceStrategy.replace(region);
					if (replacement != null && !region.equals(replacement)) {
						input.replace(region.getStart(), region.getEnd(), replacement.toString());
						changed = true;
					}
				}
			}
			return changed;
		}
	}

	private static enum Complexity {
		/**
		 * Values may not contain parentheses, '=' or whitespace.
		 */
		PRIMITIVE(Pattern.compile("[(=)\\s]"));

		private final Pattern illegalChars;

		private Complexity(final Pattern illegalChars) {
			this.illegalChars = illegalChars;
		}

		/**
		 * The pattern is built on each call from the parameter name. Group 4 runs from after '='
		 * up to the next ')'.
		 */
		private static ArrayDeque<ReplacementRegion> findMatchingPositions(Parameter parameter, CharSequence input) {
			ArrayDeque<ReplacementRegion> regions = new ArrayDeque<ReplacementRegion>();
			switch (parameter.type.complexity) {
			default:
				// group 4 holds the value of "(NAME = value"
				Pattern p = Pattern.compile("([(]\\s*)(" + parameter.toString() + ")(\\s*=)([^)]*)", Pattern.CASE_INSENSITIVE);
				findMatchingPositions(input, p, 4, regions);
				break;
			}
			return regions;
		}

		/**
		 * Ordinals grow in document order, and push leaves the last match on top of the deque.
		 */
		private static void findMatchingPositions(CharSequence input, Pattern pattern, int group, ArrayDeque<ReplacementRegion> regions) {
			Matcher matcher = pattern.matcher(input);
			int ordinal = 1;
			while (matcher.find()) {
				int start = matcher.start(group);
				int end = matcher.end(group);
				// For "(RETRY_COUNT = 3 )", group 4 is " 3 ", trimmed to "3" with offsets 14 to
				// 15. An all-whitespace group becomes empty and then fails validation.
				start = trimStartWhitespace(input, start, end);
				end = trimEndWhitespace(input, start, end);
				CharSequence text = input.subSequence(start, end);
				regions.push(new ReplacementRegion(text, ordinal, start, end));
				ordinal++;
			}
		}

		private CharSequence validate(CharSequence value) throws InternalException {
			if (this.illegalChars.matcher(value).find()) {
				throw new InvalidValueException(value);
			}
			switch (this) {
			default:
				return value;
			}
		}

		private static int trimStartWhitespace(CharSequence input, int start, int end) {
			for (; start < end; start++) {
				if (!Character.isWhitespace(input.charAt(start))) {
					break;
				}
			}
			return start;
		}

		private static int trimEndWhitespace(CharSequence input, int start, int end) {
			// Stops at start, so end never passes below it, even when start already equals end.
			for (; end - 1 > start; end--) {
				if (!Character.isWhitespace(input.charAt(end - 1))) {
					break;
				}
			}
			return end;
		}
	}

	private enum Quantifier {
		EXACT, MINIMUM
	}

	private abstract static class InternalException extends Exception {

		private static final long serialVersionUID = 1061624176010673868L;

		private InternalException(final String message) {
			super(message);
		}
	}

	/**
	 * Carries the found and expected counts and the quantifier, so handleException can choose the
	 * message.
	 */
	private static class FoundQuantifierException extends InternalException {

		private static final long serialVersionUID = -2326514837559638569L;

		private final int expected;
		private final int found;
		private final Quantifier quantifier;

		private FoundQuantifierException(final int found, final int expected, final Quantifier quantifier) {
			super(new StringBuilder().append("[found=").append(found).append(",expected=").append(expected).append(",quantifier=").append(quantifier.toString()).append("]")
					.toString());
			this.expected = expected;
			this.found = found;
			this.quantifier = quantifier;
		}

		final int getFound() {
			return this.found;
		}

		final int getExpected() {
			return this.expected;
		}

		final Quantifier getQuantifier() {
			return this.quantifier;
		}
	}

	/**
	 * The value is a ReplacementRegion, a caller replacement, or null.
	 */
	private static class InvalidValueException extends InternalException {

		private static final long serialVersionUID = 7884116037175416186L;

		private final CharSequence value;

		private InvalidValueException(CharSequence value) {
			super(formatMessage(value));
			this.value = value;
		}

		final CharSequence getValue() {
			return this.value;
		}

		/**
		 * A region's debug text adds its ordinal and offsets. StringBuilder.append turns a null
		 * value into "null".
		 */
		private static String formatMessage(CharSequence value) {
			if (value instanceof CharSequenceDebug) {
				return ((CharSequenceDebug) value).toDebugString();
			} else {
				return new StringBuilder().append(value).toString();
			}
		}
	}

	/**
	 * Start is inclusive and end exclusive, measured on the input when it was searched. Replacing
	 * from last to first keeps the earlier offsets correct.
	 */
	private static class ReplacementRegion extends CharSequenceOrdinal {

		private static final long serialVersionUID = 7147250209265553303L;

		private final int start;
		private final int end;

		private ReplacementRegion(CharSequence csq, int ordinal, int start, int end) {
			super(csq, ordinal);
			this.start = start;
			this.end = end;
		}

		@Override
		protected final StringBuilder toDebugString(StringBuilder sb) {
			super.toDebugString(sb);
			sb.append(",start=").append(this.start);
			sb.append(",end=").append(this.end);
			return sb;
		}

		final int getStart() {
			return this.start;
		}

		final int getEnd() {
			return this.end;
		}
	}

	private static class CharSequenceOrdinal extends CharSequenceDebug {

		private static final long serialVersionUID = -2206712235558923324L;

		/**
		 * 1-based position of the value among the matches, or among the caller's replacements.
		 */
		private final int ordinal;

		private CharSequenceOrdinal(CharSequence csq, int ordinal) {
			super(csq);
			this.ordinal = ordinal;
		}

		final int getOrdinal() {
			return this.ordinal;
		}

		@Override
		protected StringBuilder toDebugString(final StringBuilder sb) {
			sb.append("ordinal=").append(this.ordinal);
			return sb;
		}
	}

	private abstract static class CharSequenceDebug extends CharSequenceMixin {

		private static final long serialVersionUID = 5990162511080499865L;

		private CharSequenceDebug(CharSequence csq) {
			super(csq);
		}

		@Override
		public final String toString() {
			return super.toString();
		}

		protected abstract StringBuilder toDebugString(final StringBuilder sb);

		/**
		 * For "(RETRY_COUNT=3)" the single region prints "3 [ordinal=1,start=13,end=14]".
		 */
		protected final String toDebugString() {
			StringBuilder sb = new StringBuilder();
			sb.append(this.toString());
			sb.append(" [");
			sb = toDebugString(sb);
			sb.append("]");
			return sb.toString();
		}
	}

	/**
	 * Used only by the three-argument replace, to set how many matches are required.
	 */
	public enum Constraint {
		ANY, ALL, ONE
	}
}
