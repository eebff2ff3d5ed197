/*
 * Describes which section of the MyGames hub to open, as a read-only map of request parameters.
 * Instances come only from the companion. The fixed pages carry just the content key. The factory
 * methods also put an identifier under the product_id key, and customPage takes any parameters.
 * Nothing here checks the keys or values.
 */
package games.my.mrgs.authentication.mygames

internal const val J_CONTENT = "content"

internal const val J_PRODUCT_ID = "product_id"

class MRGSMyGamesHubPage {

    internal val params: Map<String, Any>
    /**
     * Private, so every page is built through the companion's constants or factory methods.
     */
    private constructor(params: Map<String, Any>) {
        this.params = params
    }

    companion object {

        @JvmStatic
        val PAGE_EVENTS = MRGSMyGamesHubPage(mapOf(J_CONTENT to "events"))

        @JvmStatic
        val PAGE_ADVENT = MRGSMyGamesHubPage(mapOf(J_CONTENT to "advent"))

        @JvmStatic
        val PAGE_GIFTS = MRGSMyGamesHubPage(mapOf(J_CONTENT to "gifts"))

        @JvmStatic
        val PAGE_SHOP = MRGSMyGamesHubPage(mapOf(J_CONTENT to "shop"))

        @JvmStatic
        val PAGE_TOP_UP = MRGSMyGamesHubPage(mapOf(J_CONTENT to "top_up"))

        @JvmStatic
        val PAGE_NEWS = MRGSMyGamesHubPage(mapOf(J_CONTENT to "news"))

        @JvmStatic
        fun giftsPage(productId: String): MRGSMyGamesHubPage {
            return MRGSMyGamesHubPage(mapOf(J_CONTENT to "gifts", J_PRODUCT_ID to productId))
        }

        @JvmStatic
        fun shopPage(productId: String): MRGSMyGamesHubPage {
            return MRGSMyGamesHubPage(mapOf(J_CONTENT to "shop", J_PRODUCT_ID to productId))
        }

        @JvmStatic
        fun topUpPage(productId: String): MRGSMyGamesHubPage {
            return MRGSMyGamesHubPage(mapOf(J_CONTENT to "top_up", J_PRODUCT_ID to productId))
        }

        @JvmStatic
        fun newsPage(newsSlug: String): MRGSMyGamesHubPage {
            // The news slug goes under the same product_id key that the product pages use. For
            // example, newsPage("x") yields content=news and product_id=x.
            return MRGSMyGamesHubPage(mapOf(J_CONTENT to "news", J_PRODUCT_ID to newsSlug))
        }

        @JvmStatic
        fun customPage(params: Map<String, Any>): MRGSMyGamesHubPage {
            // toMap copies the caller's map, so later changes to that map do not alter this page.
            return MRGSMyGamesHubPage(params.toMap())
        }
    }
}
