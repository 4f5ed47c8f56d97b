/*
 * Holds the Google OAuth client ID and a space-separated scope string covering Drive file access
 * and the user's email address. The static block only parses the endpoint and redirect URIs.
 */
package auth.google;

import android.net.Uri;

import org.jetbrains.annotations.NotNull;

public final class GoogleAuthConfig {
    @NotNull
    public static final String clientId = "YOUR_CLIENT_ID.apps.googleusercontent.com";

    @NotNull
    public static final String scopes = "https://www.googleapis.com/auth/drive.file https://www.googleapis.com/auth/userinfo.email";

    static {
        // The endpoint and redirect URIs are parsed but not kept.
        Uri.parse("https://accounts.google.com/o/oauth2/auth");
        Uri.parse("https://oauth2.googleapis.com/token");
        Uri.parse("com.example.notes://");
    }
}
