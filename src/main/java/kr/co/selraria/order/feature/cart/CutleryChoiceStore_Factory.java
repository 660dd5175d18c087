/*
 * Supplies GuestContactStore-free CutleryChoiceStore objects: get and newInstance each build a new
 * store with no arguments, while create returns one shared factory.
 */
package kr.co.selraria.order.feature.cart;

import dagger.internal.Factory;

public final class CutleryChoiceStore_Factory implements Factory<CutleryChoiceStore> {
  @Override
  public CutleryChoiceStore get() {
    return newInstance();
  }

  public static CutleryChoiceStore_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CutleryChoiceStore newInstance() {
    return new CutleryChoiceStore();
  }

  /**
   * Holds the shared factory so it is built only when create first touches this class, through the
   * JVM's once-only class initialization.
   */
  private static final class InstanceHolder {
    private static final CutleryChoiceStore_Factory INSTANCE = new CutleryChoiceStore_Factory();
  }
}
