package games.my.mrgs.authentication.mygames

import org.junit.Assert.assertEquals
import org.junit.Test

class MRGSMyGamesHubPageTest {

    @Test
    fun factoriesCarryContentAndProductId() {
        assertEquals(mapOf("content" to "shop", "product_id" to "gems"), MRGSMyGamesHubPage.shopPage("gems").params)
        assertEquals(mapOf("content" to "news", "product_id" to "patch-2"), MRGSMyGamesHubPage.newsPage("patch-2").params)
        assertEquals(mapOf("content" to "events"), MRGSMyGamesHubPage.PAGE_EVENTS.params)

        val custom = mutableMapOf<String, Any>("content" to "gifts")
        val page = MRGSMyGamesHubPage.customPage(custom)
        custom["content"] = "shop"
        assertEquals(mapOf("content" to "gifts"), page.params)
    }
}
