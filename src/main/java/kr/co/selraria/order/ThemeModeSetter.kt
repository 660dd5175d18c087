/*
 * Wraps the ViewModel's theme-mode setter as a plain callback value.
 */
package kr.co.selraria.order

import kr.co.selraria.order.core.design.ThemeMode

/**
 * Each call passes its ThemeMode straight to the ViewModel.
 */
internal fun ThemeModeSetter(vm: RoomOrderViewModel): (ThemeMode) -> Unit = { vm.setThemeMode(it) }
