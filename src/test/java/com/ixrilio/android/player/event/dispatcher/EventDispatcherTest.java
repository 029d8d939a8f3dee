/*
 * Plain JUnit test of EventDispatcher's fan-out. A listener receives an event only if it
 * implements that event's listener interface, here a recorder proxy for every type and a lambda
 * OnPlayListener.
 */
package com.ixrilio.android.player.event.dispatcher;

import static com.ixrilio.android.player.PlayerTestKit.log;
import static com.ixrilio.android.player.PlayerTestKit.recorder;
import static org.junit.Assert.assertEquals;

import com.ixrilio.android.player.Ixrilio.State;
import com.ixrilio.android.player.event.PauseEvent;
import com.ixrilio.android.player.event.PlayEvent;
import com.ixrilio.android.player.event.listener.EventListener;
import com.ixrilio.android.player.event.listener.OnPlayListener;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class EventDispatcherTest {

  /** Each listener gets only the events of the types it implements, once, until removed. */
  @Test
  public void deliversByListenerType() throws Exception {
    EventDispatcher d = new EventDispatcher();
    List<Object> all = new ArrayList<>(), plays = new ArrayList<>();
    EventListener everything = recorder(all);
    OnPlayListener playOnly = plays::add;
    d.addListener(everything);
    // The same listener is added twice, yet the log below shows each event once, so a second add
    // does not double delivery.
    d.addListener(everything);
    d.addListener(playOnly);
    d.onPlay(new PlayEvent(State.IDLE));
    d.onPause(new PauseEvent(State.PLAYING));
    d.removeListener(everything);
    // After removal, only playOnly sees this event.
    d.onPlay(new PlayEvent(State.PAUSED));
    assertEquals("PlayEvent(oldState=IDLE), PauseEvent(oldState=PLAYING)", log(all));
    assertEquals("PlayEvent(oldState=IDLE), PlayEvent(oldState=PAUSED)", log(plays));
  }
}
