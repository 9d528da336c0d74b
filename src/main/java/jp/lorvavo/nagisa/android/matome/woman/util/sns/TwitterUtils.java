/*
 * Keeps the Twitter access token in its own private preferences file under two keys and builds
 * twitter4j clients from it. getTwitterInstance always sets the consumer key and secret from
 * resources, and adds the user token only when both stored strings exist. storeAccessToken writes
 * that pair, typically after an authorization, so later clients start authorized.
 */
package jp.lorvavo.nagisa.android.matome.woman.util.sns;

import android.content.Context;
import android.content.SharedPreferences;

import jp.lorvavo.nagisa.android.matome.woman.R;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

/**
 * Builds the app's Twitter client and keeps its access token in SharedPreferences.
 */
public class TwitterUtils {
    private static final String PREF_NAME = "twitter_access_token";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_TOKEN_SECRET = "token_secret";

    /**
     * A client with the app's consumer key, and the stored access token when there is one.
     */
    public static Twitter getTwitterInstance(Context context) {
        // Each call builds its own client, so a token stored after this call does not reach
        // clients made before it.
        Twitter twitter = new TwitterFactory().getInstance();
        twitter.setOAuthConsumer(context.getString(R.string.twitter_consumer_key),
                context.getString(R.string.twitter_consumer_secret));
        // Without a stored token, the client carries only the consumer credentials and is not yet
        // authorized for a user.
        if (hasAccessToken(context)) {
            twitter.setOAuthAccessToken(loadAccessToken(context));
        }
        return twitter;
    }

    public static void storeAccessToken(Context context, AccessToken accessToken) {
        // Both keys go in one commit, which writes synchronously, so hasAccessToken sees the token
        // as soon as this returns.
        getPreferences(context).edit()
                .putString(KEY_TOKEN, accessToken.getToken())
                .putString(KEY_TOKEN_SECRET, accessToken.getTokenSecret())
                .commit();
    }

    public static boolean hasAccessToken(Context context) {
        return loadAccessToken(context) != null;
    }

    private static AccessToken loadAccessToken(Context context) {
        SharedPreferences preferences = getPreferences(context);
        String token = preferences.getString(KEY_TOKEN, null);
        String tokenSecret = preferences.getString(KEY_TOKEN_SECRET, null);
        // Both strings are required. If only one is stored, it counts as having no token.
        if (token == null || tokenSecret == null) {
            return null;
        }
        return new AccessToken(token, tokenSecret);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
}
