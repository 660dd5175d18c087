package kr.co.selraria.order

/** Records on the ViewModel that the hub has been visited. */
internal fun markHubVisitedFrom(vm: RoomOrderViewModel) {
  // Only delegates; the hub-visited flag is kept by the ViewModel.
  vm.markHubVisited()
}
