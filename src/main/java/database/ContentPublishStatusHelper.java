/*
 * An upload status code with the text a user sees; every instance made, through either the
 * constructor or generalError, becomes the shared current status.
 */
package database;

/**
 * An upload status by its code, as the user reads it. The status made last is the current one.
 */
public class ContentPublishStatusHelper {

    private static final int GENERAL_ERROR = 1;
    public static final int STORAGE_FULL = 3;
    public static final int NOT_AUTHORIZED = 11;

    /**
     * volatile so a status set on one thread is seen by getStatus on another.
     */
    private static volatile ContentPublishStatusHelper status =
            new ContentPublishStatusHelper(GENERAL_ERROR);

    private final int code;

    public ContentPublishStatusHelper(int code) {
        this.code = code;
        // Publishing from the constructor means even a status made only for comparison replaces
        // the current one.
        status = this;
    }

    public static ContentPublishStatusHelper generalError() {
        return new ContentPublishStatusHelper(GENERAL_ERROR);
    }

    public static ContentPublishStatusHelper getStatus() {
        return status;
    }

    @Override
    public String toString() {
        switch (code) {
            case STORAGE_FULL:
                return "There is not enough storage space in the cloud";
            case NOT_AUTHORIZED:
                return "Sign in to the service again";
            // GENERAL_ERROR and any code not listed share this text.
            default:
                return "The upload failed";
        }
    }
}
