package com.talnemex.utils.http;

/**
 * Query string parsing and formatting: parse(URI, String charset) and format(List, String charset)
 * come from httpclient's {@link org.apache.http.client.utils.URLEncodedUtils}.
 */
public class URLEncodedUtils extends org.apache.http.client.utils.URLEncodedUtils {
}
