package oracle.dbtools.cmdline.io;

import java.io.IOException;

/**
 * Merely writes the output onto the provided stream.
 */
public class CommandConsoleWriter implements CommandConsoleOutput {
    private final Appendable target;

    /**
     * @param target Representation of the output stream.
     */
    private CommandConsoleWriter(Appendable target) {
        this.target = target;
    }

    /**
     * Print char sequence and implement {@link CommandConsoleOutput}.
     * 
     * @param text Sequence to represent on the output.
     * @return this
     */
    @Override
    public CommandConsoleOutput append(String text) throws IOException {
        return print(text);
    }

    /**
     * Invoke close only if the appendable is also a closable.
     */
    @Override
    public void close() throws IOException {
        // Only targets that are also AutoCloseable are closed; others, such as a StringBuilder,
        // are left alone.
        if (target instanceof AutoCloseable) {
            try {
                ((AutoCloseable) target).close();
            } catch (IOException e) {
                throw e;
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                // Checked exceptions other than IOException are wrapped so close keeps its
                // IOException signature.
                throw new IOException(e);
            }
        }
    }

    @Override
    public CommandConsoleOutput print(String text) throws IOException {
        target.append(text);
        return this;
    }

    public static CommandConsoleWriter from(Appendable output) {
        return new CommandConsoleWriter(output);
    }
}
