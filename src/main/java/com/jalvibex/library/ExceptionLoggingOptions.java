/*
 * Carries the options for logging one exception: an optional domain, a video flag that starts as
 * true, optional labels, and a MergingRules map of named values. Only skipFrames has a typed
 * getter; any other key goes in and out as a plain Object through the custom option methods.
 */
package com.jalvibex.library;

import android.util.Log;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;

public class ExceptionLoggingOptions {
  private static final String sLogTag = "ExceptionLoggingOptions";
  private String mExceptionDomain;
  private boolean mIncludeVideo = true;
  private ArrayList<String> mLabels;

  public void setExceptionDomain(@Nullable String domain){
    mExceptionDomain = domain;
  }

  @Nullable
  public String getExceptionDomain(){
    return mExceptionDomain;
  }

  public void setIncludeVideo(boolean includeVideo){
    mIncludeVideo = includeVideo;
  }

  public boolean getIncludeVideo() {
    return mIncludeVideo;
  }

  /**
   * The field is final, but its map stays mutable, so callers change the rules in place rather
   * than replacing them.
   */
  public final MergingRules Rules = new MergingRules();
  public void setLabels(@Nullable ArrayList<String> labels) {
    mLabels = labels;
  }

  @Nullable
  public ArrayList<String> getLabels() {
    return mLabels;
  }

  public static class MergingRules {
    private HashMap<String, Object> mMap = new HashMap<>();

    /**
     * Returns 0 when the key is absent or holds a non-Integer; for example
     * setCustomOption("skipFrames", "3") or a Long value hits the ClassCastException branch, logs
     * an error and yields 0.
     */
    public int getSkipFrames(){
      Object skipFrames;
      if ((skipFrames =mMap.get("skipFrames")) != null) {
        try {
          return (int) skipFrames;
        }
        catch (ClassCastException ex) {
          Log.e(sLogTag, "Wrong type casting of MergingRules.SkipFrames value to int");
          return 0;
        }
      }
      return 0;
    }

    public void setSkipFrames(int count){
      mMap.put("skipFrames", count);
    }

    public void setCustomOption(String key, Object value){
      mMap.put(key, value);
    }
    public Object getCustomOption(String key){
      return mMap.get(key);
    }

    /**
     * Hands out the live map rather than a copy, so a caller's edits change these rules directly.
     */
    public HashMap<String, Object> getRules(){
      return mMap;
    }
  }
}
