/*
 * Collects every web URL found in a text, in the order they appear, using Android's WEB_URL
 * pattern, and returns them as an array.
 */
package app.ui;

import android.util.Log;
import android.util.Patterns;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class UrlExtractor {

    public static String[] extractUrls(String input) {
        List<String> result = new ArrayList<String>();

        Matcher matcher = Patterns.WEB_URL.matcher(input);
        // Matches never overlap; each is logged at debug level and kept, and text with no match
        // gives an empty array.
        while (matcher.find()) {
            String matchString = matcher.group();
            Log.d("StringService", "URL extracted: " + matchString);
            result.add(matchString);
        }

        return result.toArray(new String[result.size()]);
    }
}
