/*
 * Runs the network test and stores its text as one StringResult, which passes on completion and
 * fails on error. Either way onResult appends the text, adds the result and calls onEnd.
 */
package com.talnemex.libtvmediaplayer.verification.player.tests;

import com.talnemex.libtvmediaplayer.verification.network.NetworkTest;
import com.talnemex.libtvmediaplayer.verification.player.Manager;

public class SpeedTest extends BaseTest {
    private StringResult mResult = new StringResult();

    public SpeedTest(Manager manager) {
        super(manager, "[Speed Test]");
    }

    @Override
    public void run() {
        onStart();
        NetworkTest.start(getName(), new NetworkTest.OnEventListener() {
            
            @Override
            public void onComplete(String result) {
                mResult.mPassed = true;
                onResult(result);
            }
            
            @Override
            public void onError(String result) {
                mResult.mPassed = false;
                onResult(result);
            }
            
            @Override
            public void onProgress(int percents) {
                // Forwards progress only when it rises by more than 5 points or reaches 100, e.g.
                // starting from 10, a report of 15 is dropped but 16 is sent.
                if (percents - mProgress > 5 || percents == 100) {
                    mProgress = percents;
                    SpeedTest.super.onProgress(percents);
                }
            }
        });
    }
    
    private void onResult(String result){
        mResult.mValue.append(result);
        mResults.add(mResult);
        onEnd();
    }
}
