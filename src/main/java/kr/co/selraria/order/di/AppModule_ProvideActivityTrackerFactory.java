/*
 * Builds an ActivityTracker from three parts: a queue port, a send port and a GuestSession, each
 * taken from its own provider. The queue and sender types are the ones produced by the activity
 * queue and activity sender factories, so a tracker depends on a CacheDao and a KioskApi through
 * them. The result goes through AppModule's provideActivityTracker and is not kept by the factory.
 */
package kr.co.selraria.order.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import kr.co.selraria.order.feature.tracking.ActivityQueuePort;
import kr.co.selraria.order.feature.tracking.ActivitySendPort;
import kr.co.selraria.order.feature.tracking.ActivityTracker;
import kr.co.selraria.order.feature.tracking.GuestSession;

public final class AppModule_ProvideActivityTrackerFactory implements Factory<ActivityTracker> {
  private final Provider<ActivityQueuePort> queueProvider;

  private final Provider<ActivitySendPort> senderProvider;

  private final Provider<GuestSession> sessionProvider;

  public AppModule_ProvideActivityTrackerFactory(Provider<ActivityQueuePort> queueProvider,
      Provider<ActivitySendPort> senderProvider, Provider<GuestSession> sessionProvider) {
    this.queueProvider = queueProvider;
    this.senderProvider = senderProvider;
    this.sessionProvider = sessionProvider;
  }

  @Override
  public ActivityTracker get() {
    // Java evaluates the arguments left to right, so the queue is fetched first, then the sender,
    // then the session. If one provider throws, the providers after it are never asked.
    return provideActivityTracker(queueProvider.get(), senderProvider.get(), sessionProvider.get());
  }

  public static AppModule_ProvideActivityTrackerFactory create(
      Provider<ActivityQueuePort> queueProvider, Provider<ActivitySendPort> senderProvider,
      Provider<GuestSession> sessionProvider) {
    return new AppModule_ProvideActivityTrackerFactory(queueProvider, senderProvider, sessionProvider);
  }

  /**
   * Throws NullPointerException when the module method returns null.
   */
  public static ActivityTracker provideActivityTracker(ActivityQueuePort queue,
      ActivitySendPort sender, GuestSession session) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideActivityTracker(queue, sender, session));
  }
}
