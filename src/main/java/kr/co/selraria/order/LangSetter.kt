/*
 * Builds a callback that forwards each chosen language string to the ViewModel.
 */
package kr.co.selraria.order

internal fun LangSetter(vm: RoomOrderViewModel): (String) -> Unit = { lang ->
  vm.setLang(lang)
}
