/*
 * Converts between a BufferedReader and a String, line by line.
 */
package oracle.dbtools.restsql.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StringUtil {

    /**
     * Lines are joined with '\n' and no trailing newline, so "a\r\nb\n" reads back as "a\nb"; an
     * empty reader gives "".
     */
    public static String toString(BufferedReader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        String currentLine = reader.readLine();
        String separater = "";
        while (currentLine != null) {
            sb.append(separater);
            sb.append(currentLine);
            currentLine = reader.readLine();
            separater = "\n";
        }
        return sb.toString();
    }

    public static BufferedReader toBufferedReader(String string) {
        // Both getBytes and InputStreamReader use the platform default charset.
        InputStream is = new ByteArrayInputStream(string.getBytes());
        return new BufferedReader(new InputStreamReader(is));
    }
}
