/*
 * Wraps KeyModule.provide as a Factory<Boolean>, so get always yields true. create hands out a
 * single instance held in a lazily loaded nested class.
 */
package kr.co.selraria.order.feature.kioskadmin;

import dagger.internal.Factory;

public final class KioskAdminViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // Autoboxing turns the primitive true into Boolean.TRUE through Boolean.valueOf.
    return provide();
  }

  public static KioskAdminViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return KioskAdminViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final KioskAdminViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new KioskAdminViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
