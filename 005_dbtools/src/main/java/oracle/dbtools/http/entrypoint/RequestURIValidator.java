package oracle.dbtools.http.entrypoint;

import oracle.dbtools.common.uri.WebURI;

/**
 * Validate that the structure of the request URI is valid 
 */
class RequestURIValidator
{
	/**
	 * Verify that the request URI path element is valid
	 * 1. It does not include cntrl characters, particularly CR or LF, which could be used to split the http request
	 * 2. It does not include the sequences ./ or ../, which can be used to navigate to a parent 
	 * @param uri
	 */
	void validate(WebURI uri) throws IllegalRequestURIException
	{
		// Get the primary path element from teh URI
		String path = uri.getPath();

		// Validate each of the characters in the path
		int length = path.length();
		// The raw input is what is reported in the exception, not the parsed path.
		String input = uri.getInput();
		for (int pos=0; pos < length; pos++) {
			char c = path.charAt(pos);
			
			// Check for control chars, particularly CR LF
			if (c < ' ' || c == 0x7F) {
				
				// Cntrl character, including LF or CR
				int illegal = uri.toString().indexOf(c);
				// The reported position is the first occurrence of that character in the full URI
				// string, which may differ from its position in the path.
				throw IllegalRequestURIException.from(input, "Illegal Control Character present in path element of request URI", illegal);
			}
			// Check for dot references to parent or this directory
			else if (c == '.') {
				// One or two dots
				int firstPos = pos + 1;
				// A lone trailing "." or ".." with no following slash is accepted; only "./" and
				// "../" are rejected.
				int secondPos = pos + 2;
				if (firstPos < length) {
					char firstChar = path.charAt(firstPos);
					// If this is a / then reject the URI
					if (firstChar == '/') {
						// Position -1 is passed because no offending position is reported for dot
						// sequences.
						throw IllegalRequestURIException.from(input, "The sequence ./ is not permitted in the path element of the request URI", -1);
					}
					else if (firstChar == '.' && secondPos < length) {
						char secondChar = path.charAt(secondPos);
						// If this is a / then reject the URI
						if (secondChar == '/') {
							throw IllegalRequestURIException.from(input, "The sequence ../ is not permitted in the path element of the request URI", -1);
						}
					}
				}
			}
		}
	}
}
