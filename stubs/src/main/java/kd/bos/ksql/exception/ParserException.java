// Stand-in for the host platform's KSQL: the statement text could not be parsed.
package kd.bos.ksql.exception;

public class ParserException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ParserException(String message, Throwable cause) {
        super(message, cause);
    }
}
