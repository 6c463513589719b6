/*
 * Carries a token classification failure: the message, a numeric error type, the offending Token
 * and an optional position. Token.classifyToken throws type 1 for a blacklisted value and type 2
 * for a value that no check recognises.
 */
package oracle.dataingest.parser.model;

public class InvalidTokenException extends Exception {
  
	
  public InvalidTokenException () {
	    super();
	   }
	public InvalidTokenException(int errorType, String message, Token invalidToken) {
		super(message);
		this.errorType = errorType;
		this.invalidToken = invalidToken;
	}
	
	public InvalidTokenException(int errorType, String message, Token invalidToken, int positionOfError) {
		super(message);
		this.errorType = errorType;
		this.invalidToken = invalidToken;
		this.positionOfError = positionOfError;
	}
	
	public int getErrorType() {
		return errorType;
	}
	
	public Token getInvalidToken() {
		return invalidToken;
	}
	 
	public int getPositionOfError() {
		return positionOfError;
	}
	
	public void setErrorType(int errorType) {
		this.errorType = errorType;
	}
	
	/**
	 * Stays 0 unless the four-argument constructor supplies a position.
	 */
	private int positionOfError = 0;
	private int errorType;
	private Token invalidToken;
	private static final long serialVersionUID = 1L;
}
