/*
 * Builds an Apache HttpClient request from a url, query params, body params for POST, PUT or
 * PATCH, and header params, then sends it through HttpTaskBase and ignores the answer. Callers
 * fill the param lists before the task runs. onCreateHttpRequest picks the method from the request
 * type code and the param state, with createUri merging the query params into any query the url
 * already has. onHttpRequestCreated then applies the headers. Body params become a JSON object
 * when a Content-Type header param equals application/json, and a UTF-8 form body otherwise.
 */
package com.talnemex.utils.http.tasks;

import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.http.URLEncodedUtils;

import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.StringEntity;

public class HttpTaskNoAnswer extends HttpTaskBase {
    private static final String TAG = "HttpTaskNoAnswer";
    private static final String ACCEPT_ENCODING = "Accept-Encoding";
    private static final String COMPRESSION = "compress, gzip";
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String CONTENT_TYPE_JSON = "application/json";
    protected static final String ENCODING_UTF_8 = "UTF-8";

    private final ArrayList<NameValuePair> mPostParams;
    private final ArrayList<NameValuePair> mPutParams;
    private final ArrayList<NameValuePair> mPatchParams;
    private final ArrayList<NameValuePair> mHeaderParams;
    private final ArrayList<NameValuePair> mGetParams;
    private final String mUrl;
    /**
     * Set by setPostParams(null) to force a POST even when there are no body params.
     */
    private boolean mUseEmptyPost;
    /**
     * Method code: 0 PUT, 1 DELETE, 2 HEAD, 3 OPTIONS, 4 TRACE, 5 GET, 6 POST, 7 PATCH, and -1 to
     * choose between GET and POST from the post params.
     */
    private int mRequestType = -1;

    public HttpTaskNoAnswer(String url) {
        this(url, -1);
    }

    public HttpTaskNoAnswer(final String url, int reqType) {
        mPostParams = new ArrayList<NameValuePair>();
        mPutParams = new ArrayList<NameValuePair>();
        mPatchParams = new ArrayList<NameValuePair>();
        mHeaderParams = new ArrayList<NameValuePair>();
        mGetParams = new ArrayList<NameValuePair>();
        mRequestType = reqType;
        mUrl = url;
    }

    public boolean hasPostParams() {
        return mPostParams != null && mPostParams.size() > 0;
    }

    /**
     * These go before any params already in the url's query; see createUri.
     */
    public void addGetParams(List<? extends NameValuePair> getParams) {
        mGetParams.addAll(getParams);
    }

    public <T extends NameValuePair> void addGetParam(T getParam) {
        mGetParams.add(getParam);
    }

    public void addGetParam(final String name, final String value) {
        mGetParams.add(new NameValuePair() {
            @Override
            public String getValue() {
                return value;
            }

            @Override
            public String getName() {
                // A null name becomes the text null here, while header params pass the name
                // through unchanged.
                return String.valueOf(name);
            }
        });
    }

    public void addPostParam(final String name, final String value) {
        mPostParams.add(new NameValuePair() {
            @Override
            public String getValue() {
                return value;
            }

            @Override
            public String getName() {
                return String.valueOf(name);
            }
        });
    }

    public void addPostParams(List<? extends NameValuePair> postParams) {
        mPostParams.addAll(postParams);
    }

    public void addPutParam(final String name, final String value) {
        mPutParams.add(new NameValuePair() {
            @Override
            public String getValue() {
                return value;
            }

            @Override
            public String getName() {
                return String.valueOf(name);
            }
        });
    }

    public void addPatchParam(final String name, final String value) {
        mPatchParams.add(new NameValuePair() {
            @Override
            public String getValue() {
                return value;
            }

            @Override
            public String getName() {
                return String.valueOf(name);
            }
        });
    }

    public void addHeaderParam(final String name, final String value) {
        mHeaderParams.add(new NameValuePair() {
            @Override
            public String getValue() {
                return value;
            }

            @Override
            public String getName() {
                return name;
            }
        });
    }

    public void addHeaderParam(NameValuePair headerParam) {
        mHeaderParams.add(headerParam);
    }

    /**
     * Unlike addPostParams, this also sets the empty-POST flag: null forces a POST with an empty
     * form body, and any non-null collection, even an empty one, turns the flag off.
     */
    public void setPostParams(Collection<? extends NameValuePair> postParams) {
        if (postParams != null) {
            mUseEmptyPost = false;
            mPostParams.addAll(postParams);
        } else {
            mUseEmptyPost = true;
        }
    }

    public void setHeaderParams(Collection<? extends NameValuePair> headerParams) {
        mHeaderParams.addAll(headerParams);
    }

    public void setRequestType(int requestType) {
        this.mRequestType = requestType;
    }

    public ArrayList<NameValuePair> getGetParams() {
        return mGetParams;
    }

    public boolean isHttpGet() {
        // True for code 5, or for code -1 when there are no post params and no forced empty POST;
        // e.g. code -1 after setPostParams(null) gives false.
        return 5 == mRequestType || (mPostParams.isEmpty() && !mUseEmptyPost && mRequestType == -1);
    }

    @Override
    protected HttpRequestBase onCreateHttpRequest() {
        HttpRequestBase requestBase = null;
        try {
            // A url that createUri cannot turn into a URI makes the task fail through
            // onDefaultFailure.
            final URI uri = createUri(mUrl, mGetParams);
            if (uri == null) {
                return null;
            }
            int reqType = mRequestType;
            // A forced empty POST overrides any explicit type, e.g. code 1 after
            // setPostParams(null) still sends a POST.
            if (mUseEmptyPost) {
                reqType = 6;
            }
            if (!mPostParams.isEmpty()) {
                // Post params imply POST only when no type was set; with code 0 they are ignored
                // and the PUT body comes from the put params.
                if (mRequestType == -1) {
                    reqType = 6;
                }
            }
            switch (reqType) {
                case 0:
                    HttpPut httpPut = new HttpPut(uri);
                    // Without put params the PUT is sent with no body.
                    if (!mPutParams.isEmpty()) {
                        HttpEntity httpEntity = createEntity(mPutParams, mHeaderParams);
                        httpPut.setEntity(httpEntity);
                    }
                    requestBase = httpPut;
                    break;
                case 1:
                    requestBase = new HttpDelete(uri);
                    break;
                case 2:
                    requestBase = new HttpHead(uri);
                    break;
                case 3:
                    requestBase = new HttpOptions(uri);
                    break;
                case 4:
                    requestBase = new HttpTrace(uri);
                    break;
                case 6:
                    HttpPost httpPost = new HttpPost(uri);
                    // The POST gets an entity even with no post params, in that case an empty form
                    // body.
                    HttpEntity postEntity = createEntity(mPostParams, mHeaderParams);
                    httpPost.setEntity(postEntity);
                    requestBase = httpPost;
                    break;
                case 7:
                    HttpPatch httpPatch = new HttpPatch(uri);
                    if (!mPatchParams.isEmpty()) {
                        HttpEntity httpEntity = createEntity(mPatchParams, mHeaderParams);
                        httpPatch.setEntity(httpEntity);
                    }
                    requestBase = httpPatch;
                    break;
                case 5:
                default:
                    // Unknown codes also fall back to GET.
                    requestBase = new HttpGet(uri);
                    break;
            }
        } catch (Exception e) {
            LogTv.e(this, e);
            // Null makes HttpTaskBase report the failure with status -1.
            requestBase = null;
        }
        return requestBase;
    }

    @Override
    protected void onHttpRequestCreated(HttpRequestBase currentRequest) {
        for (NameValuePair headerPair : mHeaderParams) {
            // setHeader replaces an earlier value of the same name, so the last param with a given
            // name wins.
            currentRequest.setHeader(headerPair.getName(), headerPair.getValue());
        }
        // Set after the header params, so it overrides any Accept-Encoding the caller supplied.
        currentRequest.setHeader(ACCEPT_ENCODING, COMPRESSION);
        if (!TextUtils.isEmpty(sVipHeader)) {
            currentRequest.setHeader("X-User-VID", sVipHeader);
        }
    }

    @Override
    protected void onTaskComplete(int statusCode, HttpResponse httpResponse) {
    }

    private HttpEntity createEntity(ArrayList<NameValuePair> postParams, ArrayList<NameValuePair> headerParams) {
        String contentType = null;
        if (headerParams != null) {
            for (NameValuePair header : headerParams) {
                // The first matching param decides the body format, and the name match is
                // case-sensitive, so a lower-case content-type falls through to the form body.
                if (CONTENT_TYPE.equals(header.getName())) {
                    contentType = header.getValue();
                    break;
                }
            }
        }
        AbstractHttpEntity requestEntity = null;
        try {
            if (CONTENT_TYPE_JSON.equals(contentType) && postParams != null) {
                JsonObject jsonObject = new JsonObject();
                for (NameValuePair pair : postParams) {
                    // Each value is parsed as JSON, so 5 becomes a number and {"a":1} an object; a
                    // repeated name keeps only its last value, and a value that fails to parse
                    // leaves the entity null.
                    jsonObject.add(pair.getName(), new JsonParser().parse(pair.getValue()));
                }
                requestEntity = new StringEntity(jsonObject.toString(), ENCODING_UTF_8);
                requestEntity.setContentType(contentType);
            } else {
                // Form encoding keeps every pair in order, repeats included.
                requestEntity = new UrlEncodedFormEntity(postParams, ENCODING_UTF_8);
            }
        } catch (Exception e) {
            // On failure the method returns null, and the request then goes out without a body.
            LogTv.e(this, e);
        }
        return requestEntity;
    }

    /**
     * Entity-carrying request whose method name is PATCH; only its URI constructor is used in this
     * file.
     */
    private static final class HttpPatch extends HttpEntityEnclosingRequestBase {
        private static final String METHOD_NAME = "PATCH";

        public HttpPatch() {
            super();
        }

        public HttpPatch(final URI uri) {
            super();
            setURI(uri);
        }

        /**
         * @throws IllegalArgumentException if the uri is invalid.
         */
        public HttpPatch(final String uri) {
            super();
            setURI(URI.create(uri));
        }

        @Override
        public String getMethod() {
            return METHOD_NAME;
        }
    }

    /**
     * Returns null when the url cannot be parsed or the URI cannot be built. The caller's list is
     * copied, so the params passed in are not changed.
     */
    public static URI createUri(String url, List<? extends NameValuePair> getParamsIn) {
        List<NameValuePair> getParams;
        if (getParamsIn == null) {
            getParams = new ArrayList<NameValuePair>();
        } else {
            getParams = new ArrayList<>(getParamsIn);
        }
        URI uri;
        try {
            uri = new URI(url);
            // Parsing a malformed query throws IllegalArgumentException; then the query is encoded manually
            try {
                if (getParams.isEmpty()) {
                    // With no extra params the url is returned as given once its query parses; the
                    // parse result only serves as a check.
                    URLEncodedUtils.parse(uri, ENCODING_UTF_8);
                    return uri;
                } else {
                    // The url's own query params go after the added ones, e.g. url ?b=2 with added
                    // a=1 gives ?a=1&b=2.
                    getParams.addAll(URLEncodedUtils.parse(uri, ENCODING_UTF_8));
                }
            } catch (IllegalArgumentException ee) {
                LogTv.e(TAG, ee);
                // The fallback encodes the whole query as one string, so = and & are escaped too:
                // ?a=1 becomes ?a%3D1. Added params go before it. Without a ? after the first
                // character, the rebuild below runs instead.
                int queryIndex = url.indexOf("?");
                if (queryIndex > 0) {
                    String query = url.substring(0, queryIndex + 1) + (getParams.isEmpty() ? "" : URLEncodedUtils.format(getParams, ENCODING_UTF_8) + "&")
                            + URLEncoder.encode(url.substring(queryIndex + 1), ENCODING_UTF_8);
                    return new URI(query);
                }
            }
            // Reached with the merged params after a successful parse, or with only the added
            // params when the fallback found no usable ?.
            String queryString = URLEncodedUtils.format(getParams, ENCODING_UTF_8);
            // Rebuilt from scheme, host, port, path, query and fragment, so user info in the url
            // is not kept. The path and fragment stay encoded, as the rebuild parses them again.
            uri = URIUtils.createURI(uri.getScheme(), uri.getHost(), uri.getPort(), uri.getRawPath(), queryString, uri.getRawFragment());
        } catch (Exception e) {
            LogTv.e(TAG, e);
            uri = null;
        }
        return uri;
    }

}
