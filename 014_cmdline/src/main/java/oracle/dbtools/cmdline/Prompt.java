/*
 * Builds and runs a console prompt that reads free text, reads a password, or shows a numbered
 * list of choices and reads the chosen number. Prompt.Builder collects the header, instruction,
 * value type, default and options, and numbers each option "1", "2" and so on in the order
 * addOption is called. prompt formats the whole message once, then takes either the password path
 * or the text path. The text path loops until it has a non-empty answer that is legal. After a
 * choice is read, getOptionSettings maps that number back to the key/value settings of the chosen
 * option.
 */
package oracle.dbtools.cmdline;

import static oracle.dbtools.common.util.NullOrEmpty.nullOrEmpty;

import java.io.EOFException;
import java.io.IOException;
import java.util.Map;

import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.cmdline.io.CommandPrompt;
import oracle.dbtools.cmdline.io.CommandPromptValue;
import oracle.dbtools.common.Translatables;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * A generic prompt for reading user input from a {@link CommandConsole}.
 */
public class Prompt {
    private static final String INDENT_2_SPACES = "  ";
    private static final String NEW_LINE = "\n";
    private static final String DEFAULT_CHOICE = "1";
    private static final String NAME_PROMPT = "prompt";
    private static final String NAME_SECURE = "secure";
    private final static char LEFT_SQ_BRACKET = '[';
    private final static char RIGHT_SQ_BRACKET = ']';
    private final static char SPACE = ' ';
    
    /**
     * STRING reads a visible line, with default handling and choice checking; PASSWORD uses a
     * stored-password prompt, which applies neither.
     */
    public enum Type {
        STRING, PASSWORD;
    };

    /**
     * Keys are option numbers as decimal strings starting at "1"; the map is empty when no option
     * was added.
     */
    private final Map<String, PromptOptions> optionsMap;
    private final Type valueType;
    private final Translatable headerInstruction;
    private final Translatable instruction;
    /**
     * True when at least one option exists; it switches on the numbered-list layout, the fallback
     * default "1" and the range check in isLegalValue.
     */
    private final boolean isChooseOption;
    private final String defaultValue;

    private Prompt(Translatable headerInstruction, Translatable instruction, Type valueType, String defaultValue,
                   Map<String, PromptOptions> optionsMap) {
        this.headerInstruction = headerInstruction;
        this.instruction = instruction;
        this.valueType = valueType;
        this.defaultValue = defaultValue;
        this.optionsMap = optionsMap;
        this.isChooseOption = ((optionsMap != null) && (optionsMap.size() > 0));
    }

    public String prompt(CommandConsole console)throws IOException {
        return prompt(console, null);
    }

    /**
     * A non-null overrideDefaultVal replaces the configured default for this call only; the
     * password path ignores it.
     */
    public String prompt(CommandConsole console, 
                         String overrideDefaultVal)
        throws IOException {
        String promptMessage = formatPromptMessage();
        Translatable formattedPromptMessage = Translatables.notTranslatable(promptMessage);
        String value = null;
        if (Type.PASSWORD == valueType) {
            value = securePrompt(console, formattedPromptMessage);
        } else {
            value = prompt(console, formattedPromptMessage, overrideDefaultVal);
        }

        return value;
    }

    /**
     * Returns null when there are no options or choice is null; otherwise choice is looked up as a
     * numeric key, such as "2" for the second addOption call.
     */
    public Map<String, String> getOptionSettings(String choice) {
        Map<String, String> optionSettings = null;
        if (isChooseOption && (choice != null)) {
            PromptOptions optSettings = optionsMap.get(choice);
            optionSettings = optSettings.getOptions();
        }
        return optionSettings;
    }

    /**
     * Display a prompt message and read characters from the console.
     * 
     * @param console
     * @param message
     * @param overrideDefaultVal
     * @return A string representing the user entered value after the prompt is displayed.
     * @throws IOException
     */
    private String prompt(final CommandConsole console, 
                          Translatable message, 
                          String overrideDefaultVal) throws IOException {
        // Example: with options, no builder default and no override, getDefaultValue yields "1",
        // so a blank line answers "1".
        String defValue = ((overrideDefaultVal != null)? overrideDefaultVal : getDefaultValue());
        boolean hasDefault = (defValue != null);
        String value = null;
        CommandPrompt.Builder<String> promptBuilder =
            CommandPrompt.builder(NAME_PROMPT, message, String.class);
        if (defValue != null) {
            promptBuilder.defaultValue(defValue);
        }
        CommandPrompt<String> settingPrompt = promptBuilder.build();
        // The loop ends only with a non-empty value; a blank line with no default, or a rejected
        // entry, leaves value null or empty and prompts again.
        while (nullOrEmpty(value)) {
            CommandPromptValue<String> promptValue = console.get(settingPrompt);
            value = promptValue.get();
            // A null value means the console gave no answer; with a default this falls through to
            // the default, without one the call ends with EOFException.
            if (value == null && !hasDefault) {
                // end of input: no answer can be read
                throw new EOFException();
            }
            if (nullOrEmpty(value) && hasDefault) {
                value = defValue;
            } else {
                // Only typed values are checked; the default or override is returned without going
                // through isLegalValue.
                if (!nullOrEmpty(value) && !isLegalValue(value)) {
                    console.println(CommandMessages.from("ERR_INVALID_VALUE"));
                    // set to null to continue
                    value = null;
                }
            }
        }
        return value;
    }

    private String securePrompt(final CommandConsole console, 
                                Translatable message) throws IOException {
        CommandPrompt<char[]> securePrompt =
            CommandPrompt.storedPassword(NAME_SECURE, message);
        CommandPromptValue<char[]> password = console.get(securePrompt);
        // The password characters come back as a char array and are turned into a String for the
        // caller.
        return String.valueOf(password.get());
    }

    /**
     * With options, the value must parse as an integer from 1 to the option count. With three
     * options, "2" passes, while "0", "4" and "x" fail; the parse error is caught. Without options
     * every value passes.
     */
    private boolean isLegalValue(String value) {
        if (isChooseOption) { // need to check legal value
            try {
                int intVal = Integer.parseInt(value);
                int total = optionsMap.size();
                if ((intVal < 1) || (intVal > total)) {
                    // number is out of range
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
        }
        return true; // ok no issue
    }

    /**
     * A list of choices with no explicit default falls back to the first option.
     */
    private String getDefaultValue() {
        if (isChooseOption && nullOrEmpty(defaultValue)) {
            return DEFAULT_CHOICE;
        }
        return defaultValue;
    }

    /*
     * Formats the prompt message to support the possibility of sequence of prompts.
     * @return Format message to prompt.
     */
    private String formatPromptMessage() {
        // Example: header "Pick" with options A and B gives "  Pick\n    [1] A\n    [2] B\n
        // Choose"; the header adds two more spaces of indent to the lines below it.
        StringBuilder sb = new StringBuilder(50);
        String indent = INDENT_2_SPACES;

        if (headerInstruction != null) {
            sb.append(indent).append(headerInstruction).append(NEW_LINE);
            indent += INDENT_2_SPACES;
        }

        if (isChooseOption) {
            for (String keyNum : optionsMap.keySet()) {
                PromptOptions setting = optionsMap.get(keyNum);
                String message = setting.getMessage().toString();
                sb.append(indent).append(LEFT_SQ_BRACKET).append(keyNum).append(RIGHT_SQ_BRACKET).append(SPACE).append(message).append(NEW_LINE);
            }

            // "Choose" always uses the two-space indent, even under a header, and the instruction
            // text is not shown when options exist.
            sb.append(INDENT_2_SPACES).append("Choose");
        } else {
            sb.append(indent).append(instruction);
        }
        return sb.toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * The builder's current size supplies the next option number, so options must be added in
         * display order.
         */
        private final ImmutableMap.Builder<String, PromptOptions> optionsMap = Immutables.maps().builder();
        private Type valueType = Type.STRING;
        private String defaultValue; // the value if no user input entered
        private Translatable headerInstruction;
        private Translatable instruct;

        public Prompt build() {
            return new Prompt(headerInstruction, instruct, valueType, defaultValue, optionsMap.build());
        }

        public Builder headingInstruction(Translatable headingInstruction) {
            this.headerInstruction = headingInstruction;
            return this;
        }

        public Builder instruction(Translatable translationMessage) {
            return instruction(translationMessage, Type.STRING);
        }

        public Builder instruction(Translatable translationMessage, 
                                   Type valueType) {
            this.instruct = translationMessage;
            // A null type is treated as STRING.
            this.valueType = (valueType == null)? Type.STRING: valueType;
            return this;
        }

        public Builder addOption(Translatable translationMessage, String... keysValuePairs) {
            // Example: on the third addOption call the size is 2, so this option gets key "3".
            String numStr = Integer.toString(optionsMap.size() + 1);
            PromptOptions optSettings =
                PromptOptions.builder().message(translationMessage).options(keysValuePairs).build();
            optionsMap.add(numStr, optSettings);
            return this;
        }

        public Builder defaultValue(String defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }
    }
}
