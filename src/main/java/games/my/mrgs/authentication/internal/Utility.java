/*
 * URL helpers for redirect handling. encodeUrl and decode wrap the JDK's form encoding with UTF-8.
 * parseResponseUri collects the query parameters and then the fragment parameters into a Bundle.
 * Both calls to parse fill one ordered map from key to value list and one set of keys seen with a
 * bracket suffix. From these, parseResponseUri chooses between a single string and a string list.
 */
package games.my.mrgs.authentication.internal;

import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Utility {

    private Utility() {
    }

    @NonNull
    public static String encodeUrl(@NonNull String url) {
        try {
            return URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support. The checked exception is
            // rethrown unchecked, so callers need no try block.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The query and fragment parameters of a redirect URL. A parameter with several values, such
     * as to[0]=1&to[1]=2 or to=1&to=2, becomes a string list; others stay strings.
     */
    @NonNull
    public static Bundle parseResponseUri(@NonNull String url) {
        Uri uri = Uri.parse(url);
        Map<String, List<String>> values = new LinkedHashMap<>();
        Set<String> indexed = new HashSet<>();
        // The query is parsed before the fragment, so a key found in both lists the query values
        // first. For example, "?a=1#a=2" gives a = ["1", "2"].
        parse(uri.getEncodedQuery(), values, indexed);
        parse(uri.getEncodedFragment(), values, indexed);

        Bundle bundle = new Bundle();
        for (Map.Entry<String, List<String>> entry : values.entrySet()) {
            // The indexed check makes a lone "to[0]=1" a list of one, while a lone "to=1" stays a
            // string.
            if (entry.getValue().size() > 1 || indexed.contains(entry.getKey())) {
                bundle.putStringArrayList(entry.getKey(), new ArrayList<>(entry.getValue()));
            } else {
                bundle.putString(entry.getKey(), entry.getValue().get(0));
            }
        }
        return bundle;
    }

    private static void parse(String parameters, Map<String, List<String>> values, Set<String> indexed) {
        if (parameters == null || parameters.isEmpty()) {
            return;
        }
        // The text is split on & and = before decoding, so an encoded %26 or %3D stays inside its
        // value. URLDecoder also turns + into a space.
        for (String parameter : parameters.split("&")) {
            // A limit of 2 keeps later = signs in the value, so "sig=a=b" gives sig = "a=b".
            String[] pair = parameter.split("=", 2);
            String key = decode(pair[0]);
            int index = key.indexOf('[');
            // index > 0 leaves a key that starts with [ unchanged. Both "to[]" and "to[5]" become
            // "to", the number inside the brackets is ignored, and values keep their order of
            // appearance.
            if (index > 0 && key.endsWith("]")) {
                key = key.substring(0, index);
                indexed.add(key);
            }
            List<String> list = values.get(key);
            if (list == null) {
                list = new ArrayList<>();
                values.put(key, list);
            }
            // A parameter without =, such as "flag", gets an empty string.
            list.add(pair.length > 1 ? decode(pair[1]) : "");
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
