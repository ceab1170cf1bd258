/*
 * Base for verification tests that a Manager runs one after another: subclasses implement run(),
 * add Result objects to the shared mResults list, and report through onStart, onProgress and
 * onEnd. onProgress forwards the percentage to the manager's onNotifyProgress. onEnd marks the
 * test complete, pins progress at 100 and asks the manager to run the next test. A test passes
 * only when every stored result passes, so a test with no results counts as passed.
 */
package com.talnemex.libtvmediaplayer.verification.player.tests;

import com.talnemex.libtvmediaplayer.verification.player.Manager;
import com.talnemex.utils.LogTv;

import java.util.ArrayList;

public abstract class BaseTest implements Runnable {
    private String mName = "[]";
    private Manager mManager = null;
    public ArrayList<Result> mResults = new ArrayList<Result>();
    public int mProgress = 0;
    /**
     * Volatile, so a value set in onEnd is visible to isCompleted when it is called on another
     * thread.
     */
    private volatile boolean mComplete;
    
    BaseTest(Manager manager, String name){
        mComplete = false;
        mManager = manager;
        mName = name;
    }

    public String getName() {
        return mName;
    }
    public Manager manager(){return mManager;};

    public void update(){};
    public boolean isCompleted(){return mComplete;}
    public boolean isPassed() {
        boolean passed = true;
        for (Result r : mResults) {
          if (!r.isPassed()) {
            passed = false;
            break;
          }
        }
        return passed;
    }
    
    public String result(){
        StringBuilder sb = new StringBuilder();
        for(Result r : mResults){
            sb.append("  (" + mResults.indexOf(r) + ") ");
            sb.append(r.toString());
            sb.append("\n");
        }
        return sb.toString();
    }
    
    /**
     * Returns "empty" for an index at or past the end, e.g. index 3 when there are three results.
     */
    public String result(int index){
        String result = "empty";
        if(index >= mResults.size()){
            return result;
        }
        Result r = mResults.get(index);
        result = r.toString();
        return result;
    }
    
    public class Result{
        boolean mPassed = false;
        public boolean isPassed(){return mPassed;};
        public String toString(){
            return mPassed ? "true" : "false";
        }
    }
    
    /**
     * Result whose text is the accumulated mValue instead of the pass flag; mPassed still decides
     * isPassed.
     */
    class StringResult extends Result{
        StringBuilder mValue = new StringBuilder();
        
        public String toString(){
            return mValue.toString();
        }
    }
    
    public boolean onError(int what, int extra){
        return false;
    }
    
    public void onStart(){
        LogTv.d(this, "onStart");
        onProgress(0);
    }
    
    public void onEnd() {
        LogTv.d(this, "onEnd");
        mComplete = true;
        mProgress = 100;
        mManager.runNext();
    }    
    
    public void onProgress(int progress){
        mProgress = progress;
        manager().onNotifyProgress(this, mProgress);
    }
    
    public int progress(){
        // Once the test is complete this reports 100, whatever mProgress holds.
        if(mComplete){
            return 100;
        }
        return mProgress;
    }

}
