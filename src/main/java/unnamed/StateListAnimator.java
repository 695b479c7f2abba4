/*
 * Plays one ValueAnimator per view-state spec. addState registers specs in order, and updateState
 * picks the first spec that matches the current state set. It then cancels whatever ran for the
 * previous match and starts the new animator. A shared end listener drops runningAnimator to null
 * once that animator finishes.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.util.StateSet;

import java.util.ArrayList;

public final class StateListAnimator {
  public final ArrayList<StateEntry> entries = new ArrayList<>();
  public StateEntry currentEntry = null;
  public ValueAnimator runningAnimator = null;

  public final Animator.AnimatorListener animationListener = new AnimatorListenerAdapter() {
    @Override
    public void onAnimationEnd(Animator animation) {
      // One listener is attached to every animator; the identity check stops an older animator's
      // end from clearing a newer one.
      if (runningAnimator == animation) {
        runningAnimator = null;
      }
    }
  };

  public void addState(int[] stateSpec, ValueAnimator animator) {
    StateEntry entry = new StateEntry(stateSpec, animator);
    animator.addListener(animationListener);
    entries.add(entry);
  }

  public final void cancelRunning() {
    if (runningAnimator != null) {
      runningAnimator.cancel();
      runningAnimator = null;
    }
  }

  /**
   * Unlike cancelRunning, end jumps the animator to its final value instead of stopping it where
   * it is.
   */
  public void endRunning() {
    if (runningAnimator != null) {
      runningAnimator.end();
      runningAnimator = null;
    }
  }

  /**
   * Entries are tested in insertion order and the first match wins, so a broader spec added
   * earlier shadows later ones. If the match is unchanged, nothing restarts. If nothing matches,
   * the running animator is cancelled and none is started.
   */
  public void updateState(int[] stateSet) {
    int count = entries.size();
    StateEntry match = null;
    for (int i = 0; i < count; i++) {
      StateEntry entry = entries.get(i);
      if (StateSet.stateSetMatches(entry.states, stateSet)) {
        match = entry;
        break;
      }
    }
    if (match == currentEntry) {
      return;
    }
    if (currentEntry != null) {
      cancelRunning();
    }
    currentEntry = match;
    if (match != null) {
      startAnimator(match);
    }
  }

  public final void startAnimator(StateEntry entry) {
    runningAnimator = entry.animator;
    runningAnimator.start();
  }

  public static class StateEntry {
    public final int[] states;
    public final ValueAnimator animator;

    public StateEntry(int[] states, ValueAnimator animator) {
      this.states = states;
      this.animator = animator;
    }
  }
}
