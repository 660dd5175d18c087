/*
 * Defines four fixed Compose label lambdas, each drawing one Korean text in a RowScope, the
 * receiver that Material button content slots use.
 */
package kr.co.selraria.order.feature.diagnostics

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * White text relies on the caller supplying a dark background.
 */
internal val lambda1: @Composable (RowScope.() -> Unit) = { Text("자세히", color = Color.White, fontSize = 14.sp) }
internal val lambda2: @Composable (RowScope.() -> Unit) = { Text("닫기", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
/**
 * With no color given, the label takes the surrounding content color.
 */
internal val lambda3: @Composable (RowScope.() -> Unit) = { Text("접기", fontSize = 15.sp) }
/**
 * This is the only label with a fixed ARGB color; its text reads close (clear).
 */
internal val lambda4: @Composable (RowScope.() -> Unit) = { Text("닫기(지우기)", color = Color(0xFFC62828), fontSize = 15.sp) }
