/*
 * Robolectric test of ValidationErrorConsumer's grace period for an unreachable validation server.
 * Each IOException passed to accept is checked against the first-failure time stored in
 * SharedPrefs under last.failed.validation. The listener gets onValid while that time is under 72
 * hours old, and onInvalid once 72 hours have passed.
 */
package com.ixrilio.android.player.token;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import com.ixrilio.android.player.exception.InvalidAccessTokenException;
import com.ixrilio.android.player.prefs.SharedPrefs;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ValidationErrorConsumerTest {
  private static final String KEY = "last.failed.validation";
  private static final long HOUR = 3_600_000L;

  /** An unreachable validation server passes for 72 hours from the first failure, then fails. */
  @Test
  public void unreachableServerPassesFor72Hours() throws Exception {
    Context ctx = RuntimeEnvironment.getApplication();
    StringBuilder s = new StringBuilder();
    ValidationErrorConsumer consumer = new ValidationErrorConsumer(ctx, new AccessTokenValidator.ValidationListener() {
      @Override public void onValid() throws IOException { s.append(" valid"); }
      @Override public void onInvalid(InvalidAccessTokenException e) { s.append(" invalid"); }
    });
    long before = System.currentTimeMillis();
    consumer.accept(new IOException());
    long first = SharedPrefs.INSTANCE.getLong(ctx, KEY);
    // The first failure stores the current time as the start of the grace period.
    assertEquals(true, first >= before && first <= System.currentTimeMillis());
    long later = System.currentTimeMillis() - 71 * HOUR;
    SharedPrefs.INSTANCE.putLong(ctx, KEY, later);
    consumer.accept(new IOException());
    // An existing stamp is kept, not overwritten by a later failure, and at 71 hours it still
    // counts as valid.
    assertEquals(later, SharedPrefs.INSTANCE.getLong(ctx, KEY));
    SharedPrefs.INSTANCE.putLong(ctx, KEY, System.currentTimeMillis() - 72 * HOUR);
    consumer.accept(new IOException());
    // At 72 hours, slightly more by the time accept reads the clock, the listener gets onInvalid.
    assertEquals(" valid valid invalid", s.toString());
  }
}
