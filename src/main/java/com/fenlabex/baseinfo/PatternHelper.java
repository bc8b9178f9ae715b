/*
 * Compiles regexes for emoticons, mentions, topics and URLs on first request and caches them in a
 * singleton created at class load. Each getter checks its field for null and compiles once,
 * without locking.
 */
package com.fenlabex.baseinfo;

import com.fenlabex.utils.EmoticonManager;

import java.util.regex.Pattern;

public class PatternHelper {
    private Pattern facebPattern = null;
    private Pattern mentionPattern = null;
    private Pattern urlPattern = null;
    private Pattern topicPattern = null;

    private static PatternHelper sSingleton = new PatternHelper();

    public static PatternHelper getSingleton() {
        return sSingleton;
    }

    public Pattern getFacePattern() {
        if (facebPattern == null) {
            // Built from EmoticonManager's pattern string once; later emoticon changes are not
            // picked up.
            String facesCompileStr = EmoticonManager.getInstace().facePattern();
            facebPattern = Pattern.compile(facesCompileStr);
        }
        return facebPattern;
    }

    public Pattern getMentionPattern() {
        if (mentionPattern == null) {
            mentionPattern = Pattern
                    .compile("([^0-9]|^)([@\\[|＠\\[])([0-9]{1,20}):([^]]{0,79})?\\]");
        }
        return mentionPattern;
    }

    public Pattern getTopicPattern() {
        if (topicPattern == null) {
            // "#" plus 1–50 characters other than whitespace or "#", so "#java#go" yields two
            // topics.
            topicPattern = Pattern.compile("#[^ \n\f\r\t#]{1,50}");
        }
        return topicPattern;
    }

    public Pattern getUrlPattern() {
        if (urlPattern == null) {
            // Anchored with "^", so it matches only at the start of the input.
            urlPattern = Pattern.compile("^(http|https|ftp)\\://[a-zA-Z0-9\\-\\.]+\\." +
                    "[a-zA-Z]{2,3}(:[a-zA-Z0-9]*)?/?([a-zA-Z0-9\\-\\._\\?\\,\\'/\\\\\\+&%\\$#\\=~])*([^a-bA-Z]|$)");
        }
        return urlPattern;
    }

}
