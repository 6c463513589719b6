package oracle.dbtools.cmdline.io;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.inject.Inject;

import oracle.dbtools.common.secrets.Secrets;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Converts console text to the values prompts ask for, and back, and keeps secrets in a protected
 * form (an {@code @} followed by the protected text) when they are written out.
 */
@Provides
public class Values {

    private final Secrets secrets;

    @Inject
    public Values(Secrets secrets) {
        this.secrets = secrets;
    }

    public Secrets secrets() {
        return secrets;
    }

    /**
     * The text of a value: null stays null, characters become a string.
     */
    public String asString(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof char[]) {
            return new String((char[]) value);
        }
        return value.toString();
    }

    /**
     * The protected form of a secret.
     */
    public String asSecret(Object value) throws IOException {
        String text = asString(value);
        // The protected form is '@' followed by the Passwords.goingOut text. secret() strips the
        // '@' and reverses the conversion.
        return text == null ? null : PROTECTED + Passwords.goingOut(text);
    }

    /**
     * The secret held by the text: protected text is turned back to the secret, other text is the
     * secret as entered.
     */
    public char[] secret(char[] text) {
        // Any text starting with '@' is read as protected, including a secret entered with a
        // leading '@'.
        if (text != null && text.length > 0 && text[0] == PROTECTED) {
            return Passwords.comingIn(new String(text, 1, text.length - 1)).toCharArray();
        }
        // Null, empty and unprotected text are returned as the same array.
        return text;
    }

    /**
     * Reads text as a value of the type: null stays null.
     */
    @SuppressWarnings("unchecked")
    public <T> T valueOf(Class<T> type, String text) {
        if (text == null) {
            return null;
        }
        if (type == char[].class) {
            return (T) text.toCharArray();
        }
        if (type == Integer.class) {
            // Surrounding whitespace is trimmed. Non-numeric text throws NumberFormatException,
            // and Boolean gives false for anything but "true" in any case.
            return (T) Integer.valueOf(text.trim());
        }
        if (type == Boolean.class) {
            return (T) Boolean.valueOf(text.trim());
        }
        if (type == Path.class) {
            return (T) Paths.get(text);
        }
        // Any other type must accept a String, otherwise a ClassCastException is thrown.
        return type.cast(text);
    }

    private static final char PROTECTED = '@';
}
