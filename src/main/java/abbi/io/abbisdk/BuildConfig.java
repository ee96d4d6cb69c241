package abbi.io.abbisdk;

/**
 * The build's constants (written here as a plain class, since this build generates none).
 * API_VERSION is the backend API version that the user data reports as "api_ver".
 */
public final class BuildConfig {
    public static final String API_VERSION = "2";

    private BuildConfig() {
    }
}
