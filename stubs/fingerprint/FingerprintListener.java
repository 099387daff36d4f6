package fingerprint;

/**
 * Stand-in for the fingerprint library's listener (outside code, not served on Maven Central):
 * what {@link FingerprintHelper} reports back to its screen.
 */
public interface FingerprintListener {

    /**
     * A finger was recognised (true), or the sensor reported a failure, an error or a hint
     * (false), with Android's code for it and its text.
     */
    void onAuthenticationResult(boolean recognized, int code, CharSequence message);

    /**
     * The sensor locked out after too many attempts: for good, or for durationMillis.
     */
    void onStatusChanged(boolean permanently, long durationMillis);
}
