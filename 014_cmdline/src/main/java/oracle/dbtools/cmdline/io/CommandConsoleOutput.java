package oracle.dbtools.cmdline.io;

import java.io.Closeable;
import java.io.IOException;

import oracle.dbtools.common.util.PrintTrait;

/**
 * Text output of a console. Lines are terminated by {@code \n}.
 */
public interface CommandConsoleOutput extends PrintTrait, Closeable {
    @Override
    public CommandConsoleOutput print(String text) throws IOException;
    
    @Override
    default public CommandConsoleOutput println(String text) throws IOException {
        StringBuilder b = new StringBuilder();
        b.append(text);
        b.append('\n');
        return print(b.toString());
    }
}
