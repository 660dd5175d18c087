/*
 * Supplies an ActivitySendPort to Dagger by taking a KioskApi from its provider and passing it to
 * AppModule's provideActivitySender. Nothing is kept between calls, so each get() builds its
 * result through the module method again.
 */
package kr.co.selraria.order.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import kr.co.selraria.order.core.network.KioskApi;
import kr.co.selraria.order.feature.tracking.ActivitySendPort;

public final class AppModule_ProvideActivitySenderFactory implements Factory<ActivitySendPort> {
  private final Provider<KioskApi> apiProvider;

  public AppModule_ProvideActivitySenderFactory(Provider<KioskApi> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public ActivitySendPort get() {
    return provideActivitySender(apiProvider.get());
  }

  public static AppModule_ProvideActivitySenderFactory create(Provider<KioskApi> apiProvider) {
    return new AppModule_ProvideActivitySenderFactory(apiProvider);
  }

  /**
   * A null result from the module method becomes a NullPointerException here rather than a null
   * sender downstream.
   */
  public static ActivitySendPort provideActivitySender(KioskApi api) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideActivitySender(api));
  }
}
