/*
 * Holds a typed, translatable status message and can write it to a response as a crypto cookie.
 * The fields keep what is needed to rebuild the message later: the type, the message bundle class,
 * the message id and its string parameters. text is a TranslatableMessage built once in the
 * constructor and used for localized output. add stores the fields under the keys t, c, i and p,
 * which StatusMessagesProvider reads back to recreate the message.
 */
package oracle.dbtools.http.cookies.messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.MultiAssociativeArrays;
import oracle.dbtools.common.util.Reflections;
import oracle.dbtools.http.cookies.crypto.CryptoCookies;
import oracle.dbtools.plugin.api.i18n.Translatable;

class StatusMessageImpl implements StatusMessage {
	
	private final transient CryptoCookies cookies;

	private final StatusType type;

	private final Class<?> messageClass;

	private final String messageId;
	
	private final String[] parameters;

	private final transient Translatable text;
	
	StatusMessageImpl(final CryptoCookies cookies, final StatusType type, final Class<?> messageClass, final String messageId, final String... parameters) {
		this.cookies = cookies;
		this.type = type;
		this.messageClass = messageClass;
		this.messageId = messageId;
		this.parameters = parameters;
		this.text = new TranslatableMessage(messageClass, messageId, null, (Object[]) parameters);
	}

	StatusMessageImpl(final CryptoCookies cookies, final StatusType type, String messageClass, final String messageId, final Iterable<String> parameters) {
		// The class is resolved from its name with Reflections, and the iterable is copied into an
		// array, so both constructors end in the same field setup.
		this(cookies, type, Reflections.clazz(messageClass), messageId, toArray(parameters));
	}
	
	@Override
	public void add(HttpServletResponse response, String cookie) {
		MultiAssociativeArrays.Builder<String, String> values = MultiAssociativeArrays.builder();
		values.add("t", type.name());
		values.add("c", messageClass.getName());
		values.add("i", messageId);
		// One p entry is added per parameter, in array order; with no parameters no p entry is
		// written, and reading back then gives an empty parameter list.
		for (String parameter : parameters) {
			values.add("p", parameter);
		}
		cookies.add(response, cookie, values.build());
	}

	@Override
	public String toString(final Iterable<Locale> localePreference) {
		return text.toString(localePreference);
	}

	@Override
	public StatusType type() {
		return type;
	}
	
	private static String[] toArray(Iterable<String> items) {
		List<String> all = new ArrayList<String>();
		Iterables.add(all, items);
		return all.toArray(new String[all.size()]);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("StatusMessageImpl [");
		builder.append(" messageId=");
		builder.append(messageId);
		builder.append(", parameters=");
		builder.append(Arrays.toString(parameters));
		builder.append(", type=");
		builder.append(type);
		builder.append("]");
		return builder.toString();
	}
}
