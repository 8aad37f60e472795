/*
 * Builds a URL with a query string from key/value pairs, encoding values as UTF-8 by default and
 * joining the pairs with an ampersand; build joins the base URL, a separator and the pairs.
 */
package net.evvivo.network.client.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.evvivo.lib.Strings;

public class QueryBuilder {
    private String baseUrl;
    private StringBuilder builder;
    /**
     * A question mark normally; empty when skipQuestion is set, so the base must already end with
     * its own separator, such as a question mark or an ampersand.
     */
    private String separator;

    public QueryBuilder(String baseUrl, boolean skipQuestion) {
        this.baseUrl = baseUrl;
        if (skipQuestion) {
            separator = "";
        }
        else {
            separator = "?";
        }
    }

    public QueryBuilder(String baseUrl) {
        this(baseUrl, false);
    }

    public QueryBuilder() {
        this("", false);
    }

    public QueryBuilder addParam(String key, String value) {
        return appendParam(key, value, true);
    }

    public QueryBuilder appendParam(String key, String value, boolean urlEncode) {
        // A null or empty key throws; the value is not checked here, but URLEncoder throws on a
        // null value when encoding is on.
        if (key == null || key.length() == 0) {
            throw new IllegalArgumentException("key cannot be 0 length string");
        }
        // The builder is created for the first pair, so an ampersand goes only between pairs,
        // never before the first.
        if (builder == null) {
            builder = new StringBuilder();
        }
        else {
            builder.append("&");
        }
        try {
            builder.append(
                Strings.format("%s=%s",
                    key,
                    urlEncode ? URLEncoder.encode(value, "UTF-8") : value
                )
            );
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return this;
    }

    public String build() {
        // With no pairs the base URL comes back unchanged, with no trailing separator.
        if (builder == null || builder.length() == 0) {
            return baseUrl;
        }
        return Strings.format("%s%s%s", baseUrl, separator, builder);
    }
}
