package app.openconnect.Pojos;

/**
 * The getinfo answer as Gson reads it: "authenticated" is Base64 text, "Authenticated" or the
 * server's refusal message; "expiry" is the PIN's expiry date, yyyy-MM-dd.
 */
public class Pinpojo {
    /**
     * Gson fills these fields by name. A key missing from the answer leaves its field null.
     */
    private String authenticated;
    private String expiry;

    public String getAuthenticated() {
        return authenticated;
    }

    public String getExpiry() {
        return expiry;
    }
}
