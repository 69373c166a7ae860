package plist;

// A property list file that could not be parsed.
public class PlistParseException extends Exception {
    public PlistParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
