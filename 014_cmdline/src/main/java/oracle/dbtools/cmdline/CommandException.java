/*
 * An unchecked exception for a command-line parse failure, carrying the command, a Reason and the
 * offending parameter name. Its message is built from the Reason's message key and that name
 * through CommandMessages. Because the constructor is private, instances come only from the static
 * reason factory.
 */
package oracle.dbtools.cmdline;

import oracle.dbtools.plugin.api.cmdline.annotations.Command;

public class CommandException extends RuntimeException {

    public static enum Reason {

        /**
         * Each message key equals its constant's name and is resolved through CommandMessages.
         */
        UNKNOWN_OPTION("UNKNOWN_OPTION"),
        MISSING_OPTION_VALUE("MISSING_OPTION_VALUE"),
        MISSING_ARGUMENT_VALUE("MISSING_ARGUMENT_VALUE"),
        ARRAY_ARGUMENT_NOT_LAST("ARRAY_ARGUMENT_NOT_LAST");

        private final String messageKey;

        private Reason(String _messageKey) {
            messageKey = _messageKey;
        }

        String format(String _parameterName) {
            return CommandMessages.format(messageKey, _parameterName);
        }
    }

    private final Command command;

    private final Reason reason;

    private final String parameterName;

    private static final long serialVersionUID = -3782175405455117329L;

    private CommandException(Command _command, Reason _reason, String _parameterName) {
        command = _command;
        reason = _reason;
        parameterName = _parameterName;
    }

    public Command command() {
        return command;
    }

    public String parameterName() {
        return parameterName;
    }

    public Reason reason() {
        return reason;
    }

    @Override
    public String getMessage() {
        // Formatted on each call rather than stored, from the reason's key and the parameter name.
        return reason.format(parameterName);
    }

    public static CommandException reason(Command _command, Reason _reason, String _parameterName) {
        return new CommandException(_command, _reason, _parameterName);
    }
}
