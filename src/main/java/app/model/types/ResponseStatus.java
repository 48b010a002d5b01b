package app.model.types;

/**
 * Outcome of the silent SMS check of the UPI sign-up, from the server's "res_code": 1 the SMS
 * verified the number, 2 the number is already registered.
 */
public enum ResponseStatus {
    VERIFIED(1),
    ALREADY_REGISTERED(2);

    private final int code;

    ResponseStatus(int code) {
        this.code = code;
    }

    /** The status for a res_code, or null for any other code (the check failed). */
    public static ResponseStatus fromCode(int code) {
        for (ResponseStatus status : values()) {
            if (status.code == code) return status;
        }
        return null;
    }
}
