/*
 * Plain JUnit test that chains ExoPlayerUtils.convertState (playWhenReady plus an ExoPlayer state,
 * giving a player code) into PlayerStateMapper.mapState, for all four states with both flag
 * values.
 */
package com.ixrilio.android.player.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.android.exoplayer2.Player;
import com.ixrilio.android.common.utils.ExoPlayerUtils;
import org.junit.Test;

public class PlayerStateMapperTest {

  /** ExoPlayer's playWhenReady and state -> the player codes -> the view's states. */
  @Test
  public void mapsExoPlayerStates() {
    StringBuilder s = new StringBuilder();
    for (int state : new int[] {Player.STATE_IDLE, Player.STATE_BUFFERING, Player.STATE_READY, Player.STATE_ENDED}) {
      for (boolean playWhenReady : new boolean[] {true, false}) {
        s.append(' ').append(PlayerStateMapper.INSTANCE.mapState(ExoPlayerUtils.INSTANCE.convertState(playWhenReady, state)));
      }
    }
    // Only READY depends on playWhenReady: true gives PLAYING and false gives PAUSED. IDLE,
    // BUFFERING and ENDED map the same either way.
    assertEquals(" IDLE IDLE BUFFERING BUFFERING PLAYING PAUSED COMPLETED COMPLETED", s.toString());
    // A code outside those produced above, such as 5, is rejected with IllegalStateException.
    assertThrows(IllegalStateException.class, () -> PlayerStateMapper.INSTANCE.mapState(5));
  }
}
