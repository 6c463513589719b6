package oracle.dbtools.common.stmt;

import java.util.List;

/**
 * The named binds ({@code :name}) of a statement's text: the text rewritten with positional
 * binds, and the bind names in the order they appear.
 */
public class NamedBinds {

	public NamedBinds(String text) {
		this.parser = new NamedBindsParser(text);
	}

	/**
	 * The text with each named bind replaced by {@code ?}.
	 */
	public String convert() {
		return parser.toIndexBasedBinds();
	}

	/**
	 * The name of each bind, in order of appearance (a name used twice appears twice).
	 */
	public List<String> parameters() {
		// Entry i names the (i+1)th ? in convert(), because JDBC parameters are counted from 1.
		return parser.namedBindsByIndex();
	}

	private final NamedBindsParser parser;
}
