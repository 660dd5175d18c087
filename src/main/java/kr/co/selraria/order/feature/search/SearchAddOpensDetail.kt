package kr.co.selraria.order.feature.search

import kr.co.selraria.order.feature.catalog.CatalogProduct
import kr.co.selraria.order.feature.catalog.Ui23Rules

/** 검색 결과의 "담기"가 바로 담지 않고 상세를 여는 상품 — 필수 옵션을 골라야 하는 상품. */
internal fun searchAddOpensDetail(product: CatalogProduct): Boolean = Ui23Rules.needsOptionChoice(product)
