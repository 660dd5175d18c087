/*
 * Supplies the Boolean map value for ProvisioningViewModel's class key by delegating to
 * KeyModule.provide(), which returns true. The factory holds no state, so create() hands out one
 * shared instance.
 */
package kr.co.selraria.order.feature.provisioning;

import dagger.internal.Factory;

public final class ProvisioningViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ProvisioningViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ProvisioningViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The shared instance is built when this holder class is first initialized, on the first
   * create() call.
   */
  private static final class InstanceHolder {
    private static final ProvisioningViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ProvisioningViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
