/*
 * Compiles template text once into a tree of nodes, then renders that tree against a stack of
 * contexts. parse scans for tag delimiters and keeps a stack of open sections, so each new node
 * lands in the innermost open section or in the root list. Rendering appends to one shared
 * StringBuilder. Sections push each of their items as the new innermost context, and lookups
 * search from the innermost context outward. A partial compiled by this provider renders into the
 * same builder and context stack, so it sees the caller's names.
 */
package oracle.dbtools.common.tash;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import oracle.dbtools.common.util.Lookup;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The {@link TashTemplates} service: compiles template text into a tree of text, value, section
 * and partial nodes.
 */
@Provides
public class TashTemplatesProvider implements TashTemplates {

	public TashTemplatesProvider() {
	}

	@Override
	public TashTemplate template(final String text, final Lookup<TashTemplate> partials) {
		// Parsing happens here, so malformed text fails with IllegalArgumentException before any
		// Template exists; partials are only kept and are not looked up until render time.
		return new Template(text, parse(text), partials);
	}

	private interface Node {
		/**
		 * contexts is a stack with the innermost context at its head (push and peek), and every
		 * node appends to the same out.
		 */
		void render(StringBuilder out, Deque<Object> contexts, Lookup<TashTemplate> partials);
	}

	private static List<Node> parse(final String text) {
		// Sections whose end tag has not been seen yet; current() routes new nodes into the top
		// one's children.
		final Deque<Section> open = new ArrayDeque<Section>();
		final List<Node> root = new ArrayList<Node>();
		int pos = 0;
		while (pos < text.length()) {
			// Trace of "a{{b}}c": start=1 adds literal "a", end=4 gives tag "b" and pos=6 adds an
			// escaped value node, then the next pass adds literal "c".
			final int start = text.indexOf("{{", pos);
			if (start == -1) {
				current(open, root).add(literal(text.substring(pos)));
				break;
			}
			if (start > pos) {
				current(open, root).add(literal(text.substring(pos, start)));
			}
			final boolean triple = text.startsWith("{{{", start);
			final String close = triple ? "}}}" : "}}";
			// The close search begins just past the opener (start+2 or start+3), so "{{}}" still
			// finds its "}}".
			final int end = text.indexOf(close, start + close.length());
			if (end == -1) {
				// An unterminated tag is kept as plain text from its "{{" to the end.
				current(open, root).add(literal(text.substring(start)));
				break;
			}
			final String tag = text.substring(start + (triple ? 3 : 2), end).trim();
			pos = end + close.length();
			if (triple) {
				current(open, root).add(value(tag, false));
				continue;
			}
			// An empty tag gets kind ' ', falls to default and becomes a value with the empty
			// name.
			final char kind = tag.isEmpty() ? ' ' : tag.charAt(0);
			// "{{# items }}" trims to "# items", giving kind '#' and name "items"; the default
			// case uses the whole tag, not this name.
			final String name = tag.length() > 1 ? tag.substring(1).trim() : "";
			switch (kind) {
			case '!':
				break;
			case '&':
				current(open, root).add(value(name, false));
				break;
			case '>':
				current(open, root).add(partial(name));
				break;
			case '#':
			case '^': {
				// The section joins its parent before it is pushed, so it nests inside any
				// enclosing section.
				final Section section = new Section(name, kind == '^');
				current(open, root).add(section);
				open.push(section);
				break;
			}
			case '/':
				// An end tag must match the innermost open name exactly; a stray or crossed end
				// tag throws.
				if (!open.isEmpty() && open.peek().name.equals(name)) {
					open.pop();
				} else {
					throw new IllegalArgumentException("Unexpected end of section: " + name);
				}
				break;
			default:
				current(open, root).add(value(tag, true));
			}
		}
		// Reports the innermost section still open when the text runs out.
		if (!open.isEmpty()) {
			throw new IllegalArgumentException("Section not closed: " + open.peek().name);
		}
		return root;
	}

	private static List<Node> current(final Deque<Section> open, final List<Node> root) {
		return open.isEmpty() ? root : open.peek().children;
	}

	private static Node literal(final String text) {
		return (out, contexts, partials) -> out.append(text);
	}

	private static Node value(final String name, final boolean escape) {
		return (out, contexts, partials) -> {
			final Object value = lookup(contexts, name);
			// null and MISSING print nothing; an empty Optional prints "" and a present one prints
			// its content.
			if (value != null && value != TashBeanGenerator.MISSING) {
				final String text = value instanceof Optional ? ((Optional<?>) value).map(String::valueOf).orElse("")
						: value.toString();
				out.append(escape ? Text.escapeHtml(text) : text);
			}
		};
	}

	private static Node partial(final String name) {
		return (out, contexts, partials) -> {
			// With no partials lookup, or no partial of that name, nothing is rendered. A
			// non-Template partial only gets the innermost context, which is null when the stack
			// is empty.
			final TashTemplate template = partials == null ? null : partials.get(name);
			if (template instanceof Template) {
				((Template) template).render(out, contexts);
			} else if (template != null) {
				out.append(template.render(contexts.peek()));
			}
		};
	}

	private static final class Section implements Node {
		Section(final String name, final boolean inverted) {
			this.name = name;
			this.inverted = inverted;
		}

		@Override
		public void render(final StringBuilder out, final Deque<Object> contexts, final Lookup<TashTemplate> partials) {
			// An inverted section renders once when items is empty; a normal one renders once per
			// item.
			final Object value = lookup(contexts, name);
			final List<Object> items = items(value);
			if (inverted) {
				if (items.isEmpty()) {
					renderChildren(out, contexts, partials);
				}
				return;
			}
			for (final Object item : items) {
				// A Boolean item (true here, since false yields no items) leaves the context
				// unchanged. A null item is pushed as MISSING because ArrayDeque rejects null.
				final boolean push = !(item instanceof Boolean);
				if (push) {
					contexts.push(item == null ? TashBeanGenerator.MISSING : item);
				}
				// The pop in finally keeps the stack balanced even when a child throws.
				try {
					renderChildren(out, contexts, partials);
				} finally {
					if (push) {
						contexts.pop();
					}
				}
			}
		}

		private void renderChildren(final StringBuilder out, final Deque<Object> contexts,
				final Lookup<TashTemplate> partials) {
			for (final Node child : children) {
				child.render(out, contexts, partials);
			}
		}

		/**
		 * The values to render the section for: none for a missing, false, empty or "false" value,
		 * each item of a list, otherwise the value itself once.
		 */
		private static List<Object> items(final Object value) {
			// Examples: a list [a, b] renders twice, "x" renders once, and an empty list renders
			// nothing (so its inverted form renders). A non-empty Map counts as one item, not one
			// per entry.
			final List<Object> items = new ArrayList<Object>();
			if (value == null || value == TashBeanGenerator.MISSING || Boolean.FALSE.equals(value)
					|| "false".equals(value) || "".equals(value)) {
				return items;
			}
			if (value instanceof Optional) {
				((Optional<?>) value).ifPresent(items::add);
			} else if (value instanceof Map) {
				if (!((Map<?, ?>) value).isEmpty()) {
					items.add(value);
				}
			} else if (value instanceof Iterable) {
				for (final Object item : (Iterable<?>) value) {
					items.add(item);
				}
			} else if (value.getClass().isArray()) {
				// Reflection covers primitive arrays as well as object arrays.
				for (int i = 0; i < java.lang.reflect.Array.getLength(value); ++i) {
					items.add(java.lang.reflect.Array.get(value, i));
				}
			} else if (value instanceof Iterator) {
				((Iterator<?>) value).forEachRemaining(items::add);
			} else {
				items.add(value);
			}
			return items;
		}

		private final String name;
		private final boolean inverted;
		private final List<Node> children = new ArrayList<Node>();
	}

	/**
	 * Finds a value, innermost context first; dotted names walk into the value found for the
	 * first part; {@code .} is the innermost context itself.
	 */
	private static Object lookup(final Deque<Object> contexts, final String name) {
		if (".".equals(name)) {
			return contexts.isEmpty() ? TashBeanGenerator.MISSING : contexts.peek();
		}
		// For "a.b.c", "a" is tried in each context, innermost first, and the first result that is
		// not MISSING wins. "b" and then "c" are read from that value; once MISSING, the walk
		// stops.
		final String[] parts = name.split("\\.");
		Object value = TashBeanGenerator.MISSING;
		for (final Object context : contexts) {
			value = BEANS.value(context, parts[0]);
			if (value != TashBeanGenerator.MISSING) {
				break;
			}
		}
		for (int i = 1; i < parts.length && value != TashBeanGenerator.MISSING; ++i) {
			value = BEANS.value(value, parts[i]);
		}
		return value;
	}

	private static final class Template implements TashTemplate {
		Template(final String text, final List<Node> nodes, final Lookup<TashTemplate> partials) {
			this.text = text;
			this.nodes = nodes;
			this.partials = partials;
		}

		@Override
		public String render(final Object context) {
			// Output is sized for at least the source length plus some room for inserted values.
			final StringBuilder out = new StringBuilder(text.length() + 64);
			final Deque<Object> contexts = new ArrayDeque<Object>();
			// A null context leaves the stack empty, so every lookup gives MISSING.
			if (context != null) {
				contexts.push(context);
			}
			render(out, contexts);
			return out.toString();
		}

		/**
		 * Partial nodes call this to share the caller's builder and context stack.
		 */
		void render(final StringBuilder out, final Deque<Object> contexts) {
			for (final Node node : nodes) {
				node.render(out, contexts, partials);
			}
		}

		@Override
		public String toString() {
			return text;
		}

		private final String text;
		private final List<Node> nodes;
		private final Lookup<TashTemplate> partials;
	}

	/**
	 * One generator, used by every lookup to read named values.
	 */
	private static final TashBeanGenerator BEANS = new TashBeanGenerator();
}
