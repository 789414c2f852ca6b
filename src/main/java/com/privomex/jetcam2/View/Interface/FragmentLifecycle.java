/*
 * Pause and resume callbacks that a fragment implements for its owner to invoke.
 */
package com.privomex.jetcam2.View.Interface;

public interface FragmentLifecycle {

    public void onPauseFragment();

    public void onResumeFragment();
}
