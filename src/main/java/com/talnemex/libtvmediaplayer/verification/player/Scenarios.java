/*
 * Builds the ordered list of verification tests for a run type. The constructor first fetches a
 * stream URL over HTTP synchronously, then uses Streams to turn that URL and a fixed default
 * stream into Bundles for the playback tests. FULL_APPLICATION and FULL_STRESS_TESTING match no
 * branch and give an empty list. Manager runs the tests in the order they are added here.
 */
package com.talnemex.libtvmediaplayer.verification.player;

import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;

import com.talnemex.libtvmediaplayer.R;
import com.talnemex.libtvmediaplayer.verification.player.tests.BaseTest;
import com.talnemex.libtvmediaplayer.verification.player.tests.PlaybackTest;
import com.talnemex.libtvmediaplayer.verification.player.tests.RootTest;
import com.talnemex.libtvmediaplayer.verification.player.tests.SpeedTest;
import com.talnemex.tv.player.PlayerUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Scenarios {

    /**
     * Run types passed in through Manager.init and matched in the constructor.
     */
    public static final int SIMPLE_NETWORK = 1;
    public static final int SIMPLE_ACTIVITY = 2;
    public static final int SIMPLE_APPLICATION = 3;
    public static final int FULL_APPLICATION = 4;
    public static final int FULL_STRESS_TESTING = 5;

    public static class Stream {
        /**
         * Stored in each video bundle under "type".
         */
        public static final int TYPE_HLS = 0;
        public static final int TYPE_DASH = 1;
        public static final int TYPE_RTSP = 2;

        public Stream(String url, String description, int type, boolean vod) {
            mUrl = url;
            mDescription = description;
            mType = type;
            mVOD = vod;
        }

        public String mUrl = "";
        public String mDescription = "";
        public int mType = TYPE_HLS;
        public boolean mVOD = false;

        private static final int LOW_WIDTH = 800;
        private static final int LOW_HEIGHT = 480;

        /**
         * Both dimensions must be strictly larger than the limits: 800x480 gives false, 1280x720
         * gives true. A null context or a missing WindowManager leaves 0x0, which gives false.
         */
        public static boolean isHQSupport(Context activity) {
            int width = 0, height = 0;
            if (activity != null) {
                WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                if (wm != null) {
                    width = wm.getDefaultDisplay().getWidth();
                    height = wm.getDefaultDisplay().getHeight();
                }
            }
            return (width > LOW_WIDTH) && (height > LOW_HEIGHT);
        }
    }

    public static class Streams {
        private static final String DEFAULT_STREAM_URL = "http://devimages.apple.com/iphone/samples/bipbop/bipbopall.m3u8";
        private static final ArrayList<Stream> STREAMS = new ArrayList<>();

        public Streams(String streamCheckerUrl, boolean hqSupported) {
            // STREAMS is static and refilled by each instance. When the checker URL loaded, its
            // stream sits at index 0 and the default stream follows.
            STREAMS.clear();
            if (streamCheckerUrl != null) {
                STREAMS.add(new Stream(streamCheckerUrl, "hls-r", Stream.TYPE_HLS, false));
            }
            STREAMS.add(new Stream(DEFAULT_STREAM_URL, "hls-bb", Stream.TYPE_HLS, true));
        }

        /**
         * Bundles come out in STREAMS order; since that list is static, it reflects the most
         * recently constructed Streams.
         */
        public List<Bundle> makeVideos() {
            List<Bundle> videos = new ArrayList<>();
            Iterator<Stream> iterator = STREAMS.iterator();
            while (iterator.hasNext()) {
                videos.add(createItem(iterator.next()));
            }
            return videos;
        }

        /**
         * The "url" and "description" keys are the ones Manager.postVideoPlay reads.
         */
        private Bundle createItem(Stream stream) {
            Bundle item = new Bundle();
            item.putString("url", stream.mUrl);
            item.putString("description", stream.mDescription);
            item.putInt("type", stream.mType);
            return item;
        }
    }

    /**
     * This is a synchronous call. The whole response body is returned as the URL. The result is
     * null on IOException, an HTTP error code or an absent body.
     */
    public static String loadStreamURL(Context activity) {
        String url = activity.getResources().getString(R.string.stream_checker);
        // OkHttp's builder throws IllegalArgumentException if the resource string is not an http
        // or https URL, and that exception is not caught here.
        Request request = new Request.Builder().url(url).build();
        OkHttpClient client = new OkHttpClient();
        try {
            Response response = client.newCall(request).execute();
            if ((response != null) && response.isSuccessful() && (response.body() != null)) {
                // The body is returned as is, including any trailing whitespace or newline.
                return response.body().string();
            }
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * Blocks on the network through loadStreamURL, so it belongs on a background thread, as
     * Manager does. SIMPLE_APPLICATION gives six tests, SIMPLE_ACTIVITY three and SIMPLE_NETWORK
     * one, with the speed test always last.
     */
    Scenarios(Context activity, Manager manager, int type) {
        String streamCheckerUrl = loadStreamURL(activity);
        Streams streams = new Streams(streamCheckerUrl, Stream.isHQSupport(activity));
        final List<Bundle> videos = streams.makeVideos();
        mTestCases = new ArrayList<>();
        if (type == SIMPLE_APPLICATION) {
            mTestCases.add(new PlaybackTest(manager, videos, PlayerUtils.PLAYER_TYPE_ANDROID_SYSTEM));
            mTestCases.add(new PlaybackTest(manager, videos, PlayerUtils.PLAYER_TYPE_OMX));
            mTestCases.add(new PlaybackTest(manager, videos, PlayerUtils.PLAYER_TYPE_MEDIACODEC));
            mTestCases.add(new PlaybackTest(manager, videos, PlayerUtils.PLAYER_TYPE_MEDIACODEC_AUDIO));
            mTestCases.add(new RootTest(manager));
            mTestCases.add(new SpeedTest(manager));
        } else if (type == SIMPLE_ACTIVITY) {
            mTestCases.add(new PlaybackTest(manager, videos, PlayerUtils.PLAYER_TYPE_MEDIACODEC));
            mTestCases.add(new PlaybackTest(manager, videos, PlayerUtils.PLAYER_TYPE_MEDIACODEC_AUDIO));
            mTestCases.add(new SpeedTest(manager));
        } else if (type == SIMPLE_NETWORK) {
            mTestCases.add(new SpeedTest(manager));
        }
    }

    /**
     * Returns the live list itself, which Manager scans for the next incomplete test and passes on
     * for progress and results.
     */
    public List<BaseTest> getTests() {
        return mTestCases;
    }

    private List<BaseTest> mTestCases;
}
