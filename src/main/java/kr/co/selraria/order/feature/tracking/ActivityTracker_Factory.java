/*
 * Builds ActivityTracker from four providers: an activity queue port, a send port, a guest session
 * and a warning logger. Each get() resolves all four providers at that moment and passes them to
 * the constructor in that order. The tracker therefore receives whatever the providers hand out at
 * call time.
 */
package kr.co.selraria.order.feature.tracking;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ActivityTracker_Factory implements Factory<ActivityTracker> {
  private final Provider<ActivityQueuePort> queueProvider;

  private final Provider<ActivitySendPort> senderProvider;

  private final Provider<GuestSession> sessionProvider;

  /**
   * The logger is a Kotlin function that takes a message and a Throwable and returns Unit. The
   * wildcard bounds allow a function that accepts wider parameter types to be supplied.
   */
  private final Provider<Function2<? super String, ? super Throwable, Unit>> logWarnProvider;

  public ActivityTracker_Factory(Provider<ActivityQueuePort> queueProvider,
      Provider<ActivitySendPort> senderProvider, Provider<GuestSession> sessionProvider,
      Provider<Function2<? super String, ? super Throwable, Unit>> logWarnProvider) {
    this.queueProvider = queueProvider;
    this.senderProvider = senderProvider;
    this.sessionProvider = sessionProvider;
    this.logWarnProvider = logWarnProvider;
  }

  @Override
  public ActivityTracker get() {
    return newInstance(queueProvider.get(), senderProvider.get(), sessionProvider.get(), logWarnProvider.get());
  }

  public static ActivityTracker_Factory create(Provider<ActivityQueuePort> queueProvider,
      Provider<ActivitySendPort> senderProvider, Provider<GuestSession> sessionProvider,
      Provider<Function2<? super String, ? super Throwable, Unit>> logWarnProvider) {
    return new ActivityTracker_Factory(queueProvider, senderProvider, sessionProvider, logWarnProvider);
  }

  /**
   * Direct builder for callers that already hold resolved values. The argument order matches
   * ActivityTracker's constructor.
   */
  public static ActivityTracker newInstance(ActivityQueuePort queue, ActivitySendPort sender,
      GuestSession session, Function2<? super String, ? super Throwable, Unit> logWarn) {
    return new ActivityTracker(queue, sender, session, logWarn);
  }
}
