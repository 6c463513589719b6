/*
 * Checks a file path string against a fixed set of syntax rules and reports the first rule it
 * breaks as a SyntaxError value. validate does the work; check turns any result other than NONE
 * into a FilePathSyntaxException, and isValid turns it into a boolean. The checks run in a fixed
 * order (null, length, blank, edge whitespace, trailing period, drive prefix, character scan,
 * reserved base name), so a path breaking several rules reports the earliest.
 */
package oracle.dbtools.common.util;

import java.io.IOException;

public abstract class FilePathSyntax
{
  private FilePathSyntax()
  {
    
  }
  
  public static void check( final CharSequence path ) throws IOException
  {
    final SyntaxError error = validate(path);
    if ( isError(error))
    {
      throw new FilePathSyntaxException(path, error);
    }
  }
  
  /**
   * With allowEmpty true, null and "" pass; with it false they fail as NULL and EMPTY.
   */
  public static boolean isValid(final CharSequence path, boolean allowEmpty)
  {
    if(allowEmpty && (path == null || path.length() == 0)){
      return true;
    }
    return !isError(validate(path));
  }
  
  public static SyntaxError validate( final CharSequence path )
  {
    if ( null == path )
      return SyntaxError.NULL;
    
    if ( path.length() > MAX_PATH_LENGTH )
      return SyntaxError.TOO_LONG;
    
    // normalize the path for simplified handling
    String text = path.toString().replace('\\', '/');
    
    // Every later check looks only for '/' because backslashes were just converted; a blank path
    // such as "  " stops here before chars[0] is read.
    if ( text.trim().isEmpty() )
      return SyntaxError.EMPTY;
    
    char[] chars = text.toCharArray();
    int length = chars.length;

    // illegal leading whitespace
    if ( Character.isWhitespace(chars[ 0 ]) )
      return SyntaxError.LEADING_WHITESPACE;

    // illegal trailing whitespace
    if ( Character.isWhitespace(chars[length - 1]) )
      return SyntaxError.TRAILING_WHITESPACE;

    // illegal trailing period
    if ( '.' == chars[ length - 1 ] )
      return SyntaxError.TRAILING_PERIOD;

    // Index where the character scan starts; it is raised past a valid drive prefix.
    int bottom = 0;
    
    // windows drive prefix such as 'C:/'
    if ( (length > 3) && (chars[1] == ':') && (chars[2] == '/') )
    {
      final char driveLetter = Character.toLowerCase(chars[0]);
      
      if ( driveLetter < 'a' || driveLetter > 'z' )
      {
        return SyntaxError.ILLEGAL_CHARACTER;
      }
      
      // For "C:/x" the scan starts at index 2, the slash after the colon.
      bottom = 2; // restrict remaining checking
    }

    // normalized windows drive prefix such as '/C:/'
    if ( (length > 4) && (chars[0] == '/') && (chars[2] == ':') && (chars[3] == '/') )
    {
      final char driveLetter = Character.toLowerCase(chars[1]);
      
      if ( driveLetter < 'a' || driveLetter > 'z' )
      {
        return SyntaxError.ILLEGAL_CHARACTER;
      }
      
      // For "/C:/x" the scan starts at index 3.
      bottom = 3; // restrict remaining checking
    }

    // if no problems so far then test for others
    for ( int i=bottom; i < length; ++i )
    {
      char c = chars[i]; 
      
      // test for control chars
      if ( c >= CONTROL_CHAR_MIN  &&  c <= CONTROL_CHAR_MAX )
        return SyntaxError.ILLEGAL_CHARACTER;

      // test for percent-encoded characters
      if ( c == '%'  &&  i < (length - 2) )
      {
        // A '%' followed by two hex digits, such as "%2F", is rejected; the bound on i keeps both
        // reads inside the array.
        char loNibble = chars[ i + 1 ];
        char hiNibble = chars[ i + 2 ];
        
        if ( isHexDigit(loNibble) && isHexDigit(hiNibble) )
          return SyntaxError.PERCENT_ENCODING;
      }
      
      // path traversal is not allowed
      if ( c == '.'  &&  i < (length - 2)  &&  '.' == chars[i+1]  &&  '/' == chars[i+2] )
        return SyntaxError.PATH_TRAVERSAL;

      // illegal double slashes
      if ( c == '/'  &&  i < (length - 1)  &&  '/' == chars[i+1] )
        return SyntaxError.DOUBLE_SLASH;

      // illegal double period
      if ( c == '.'  &&  i < (length - 1)  &&  '.' == chars[i+1] )
        return SyntaxError.DOUBLE_PERIOD;
    }

    // handle reserved names
    String name = text;
    
    // A period counts as an extension only if it lies after the last slash. For "dir/com1.txt" the
    // period at 8 follows the slash at 3, so the name becomes "dir/com1", then "com1", and
    // uppercasing gives the reserved "COM1".
    int lastPeriod = text.lastIndexOf('.');
    
    if ( -1 != lastPeriod && lastPeriod > text.lastIndexOf('/') )
      name = text.substring(0, lastPeriod);
    
    int lastSlash = name.lastIndexOf('/');
    
    if ( lastSlash == (name.length() - 1) )
      lastSlash = name.lastIndexOf('/', name.length() - 1);
    
    if ( -1 != lastSlash )
      name = name.substring(lastSlash + 1);

    // Uppercasing makes the match case-insensitive, so "nul" is rejected too.
    name = name.toUpperCase();
    
    for ( final String reserved : RESERVED_NAMES )
    {
      if ( name.equals(reserved) )
        return SyntaxError.RESERVED_NAME;
    }

    return SyntaxError.NONE;
  }

  /**
   * Accepts 0-9, A-F and a-f.
   */
  private static boolean isHexDigit( final char c )
  {
    return ( c >= '0' && c <= '9' ) || ( c >= 'A' && c <= 'F' ) || ( c >= 'a' && c <= 'f' );
  }

  private static boolean isError( final SyntaxError error )
  {
    return ( SyntaxError.NONE != error );
  }
  
  public enum SyntaxError
  {
    DOUBLE_PERIOD,
    DOUBLE_SLASH,
    EMPTY,
    ILLEGAL_CHARACTER,
    PATH_TRAVERSAL,
    PERCENT_ENCODING,
    LEADING_WHITESPACE,
    NONE,
    NULL,
    RESERVED_NAME,
    TOO_LONG,
    TRAILING_PERIOD,
    TRAILING_WHITESPACE;
  }
  
  /**
   * Inclusive bounds of the control range the scan rejects, code points 0 through 31.
   */
  private static char CONTROL_CHAR_MAX = 0x1F;
  private static char CONTROL_CHAR_MIN = 0x0;
 
  /**
   * Maximum accepted path length.
   */
  private static int MAX_PATH_LENGTH = 1024;

  /**
   * Names reserved by some file systems.
   */
  private static String[] RESERVED_NAMES = {
    "CON",
    "PRN",
    "AUX",
    "CLOCK$",
    "NUL",
    "COM0",
    "COM1",
    "COM2",
    "COM3",
    "COM4",
    "COM5",
    "COM6",
    "COM7",
    "COM8",
    "COM9",
    "LPT0",
    "LPT1",
    "LPT2",
    "LPT3",
    "LPT4",
    "LPT5",
    "LPT6",
    "LPT7",
    "LPT8",
    "LPT9"
  };
}
