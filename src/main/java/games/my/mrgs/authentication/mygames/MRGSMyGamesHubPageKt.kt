package games.my.mrgs.authentication.mygames

/**
 * Key that selects which hub section the page opens.
 */
internal const val J_CONTENT = "content"

/**
 * Also carries the news slug for newsPage.
 */
internal const val J_PRODUCT_ID = "product_id"
