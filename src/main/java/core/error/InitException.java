package core.error;

/** Thrown when an SDK is used before its install step has run. */
public class InitException extends RuntimeException {
    public InitException(String message) {
        super(message);
    }
}
