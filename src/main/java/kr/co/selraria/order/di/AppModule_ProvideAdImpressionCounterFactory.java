/*
 * Supplies an AdImpressionCounter to Dagger from an Android Context and a KioskApi, each taken
 * from its provider and passed to AppModule's provideAdImpressionCounter. The factory keeps no
 * instance, so every get() asks both providers and the module method again.
 */
package kr.co.selraria.order.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import kr.co.selraria.order.core.network.KioskApi;
import kr.co.selraria.order.feature.idlead.AdImpressionCounter;

public final class AppModule_ProvideAdImpressionCounterFactory implements Factory<AdImpressionCounter> {
  private final Provider<Context> ctxProvider;

  private final Provider<KioskApi> apiProvider;

  public AppModule_ProvideAdImpressionCounterFactory(Provider<Context> ctxProvider,
      Provider<KioskApi> apiProvider) {
    this.ctxProvider = ctxProvider;
    this.apiProvider = apiProvider;
  }

  @Override
  public AdImpressionCounter get() {
    // The Context is fetched before the API; if the Context provider throws, the API provider is
    // never asked.
    return provideAdImpressionCounter(ctxProvider.get(), apiProvider.get());
  }

  public static AppModule_ProvideAdImpressionCounterFactory create(Provider<Context> ctxProvider,
      Provider<KioskApi> apiProvider) {
    return new AppModule_ProvideAdImpressionCounterFactory(ctxProvider, apiProvider);
  }

  /**
   * A null from the module method is turned into a NullPointerException.
   */
  public static AdImpressionCounter provideAdImpressionCounter(Context ctx, KioskApi api) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideAdImpressionCounter(ctx, api));
  }
}
