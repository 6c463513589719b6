/*
 * Reports, as an IOException, that an input source has no value for a prompt, keeping that prompt
 * for callers.
 */
package oracle.dbtools.cmdline.io;

import java.io.IOException;

public class MissingCommandPromptValueException extends IOException {
    private static final long serialVersionUID = -6774015348358371009L;

    public MissingCommandPromptValueException(CommandPrompt<?> prompt) {
        super(message(prompt));
        this.prompt = prompt;
    }
    
    /**
     * Calls name() on the prompt, so a null prompt throws NullPointerException.
     */
    private static String message(CommandPrompt<?> prompt) {
        return "No value for the prompt named: " + prompt.name() + " was found in this input source";
    }
    
    public CommandPrompt<?> prompt() {
        return prompt;
    }
    
    private final CommandPrompt<?> prompt;
}
