/*
 * Exposes the app's shared icons as composable-only properties; each getter passes a drawable
 * resource id to the private vector helper, which loads it with ImageVector.vectorResource, so
 * these icons can be read only inside composition.
 */
package kr.co.selraria.order.core.design

import androidx.annotation.DrawableRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import kr.co.selraria.order.R

/**
 * 앱 공통 아이콘 모음. `res/drawable`의 벡터 리소스를 ImageVector로 불러온다.
 */
object NuruIcons {
    /**
     * Each property is a getter with no backing field, so it is evaluated again on every read
     * rather than stored in this object.
     */
    val Back: ImageVector
        @Composable get() = vector(R.drawable.ic_back)
    val Cart: ImageVector
        @Composable get() = vector(R.drawable.ic_cart)
    val Orders: ImageVector
        @Composable get() = vector(R.drawable.ic_orders)
    val Add: ImageVector
        @Composable get() = vector(R.drawable.ic_add)
    val Remove: ImageVector
        @Composable get() = vector(R.drawable.ic_remove)
    /**
     * Delete is drawn with the ic_close drawable, not a separately named resource.
     */
    val Delete: ImageVector
        @Composable get() = vector(R.drawable.ic_close)
    val Check: ImageVector
        @Composable get() = vector(R.drawable.ic_check)
    val Day: ImageVector
        @Composable get() = vector(R.drawable.ic_day)
    val Night: ImageVector
        @Composable get() = vector(R.drawable.ic_night)
    val Language: ImageVector
        @Composable get() = vector(R.drawable.ic_language)
    val Delivery: ImageVector
        @Composable get() = vector(R.drawable.ic_delivery)
    val Store: ImageVector
        @Composable get() = vector(R.drawable.ic_store)
    val Food: ImageVector
        @Composable get() = vector(R.drawable.ic_food)
    val RoomService: ImageVector
        @Composable get() = vector(R.drawable.ic_room_service)
    val DoorClosed: ImageVector
        @Composable get() = vector(R.drawable.ic_door_closed)
    val Info: ImageVector
        @Composable get() = vector(R.drawable.ic_info)
    val Payment: ImageVector
        @Composable get() = vector(R.drawable.ic_payment)

    @Composable
    private fun vector(@DrawableRes id: Int): ImageVector = ImageVector.vectorResource(id)
}
