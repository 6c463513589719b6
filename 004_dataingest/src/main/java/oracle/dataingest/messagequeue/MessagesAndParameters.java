package oracle.dataingest.messagequeue;

/**
 * A copy log message with its parameters, each given by name.
 */
public class MessagesAndParameters {

    /**
     * One named parameter of a copy log message.
     */
    public static class NameValuePair {
        public final String name;
        public final String value;

        public NameValuePair(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }
}
