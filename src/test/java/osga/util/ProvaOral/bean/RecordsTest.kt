/*
 * Robolectric tests of BlogItem and PlaylistItem persistence: importing a JSON array, re-importing
 * an entry with a known id, lookups by id and by field, a JSON round trip, deletion, and the
 * change broadcasts counted on the application's shadow.
 */
package osga.util.ProvaOral.bean

import java.text.SimpleDateFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecordsTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun broadcasts(action: String) = shadowOf(app).broadcastIntents.count { it.action == action }

    /**
     * Builds one complete blog entry; the id is also the day digit of its date, so only one-digit
     * ids give a valid date.
     */
    private fun blog(id: Int, title: String) =
        """{"id":$id,"title":"$title","description":"d$id","date":"2026-12-0$id 12:30:00","link":"l$id","image_link":"i$id"}"""

    @Test
    fun blogItemsAreImportedLookedUpUpdatedAndDeleted() {
        // The third entry has only an id and a title; the failed lookup of id 3 below shows it is
        // not stored.
        BlogItem().parseJSONArray("""{"blog":[${blog(1, "Um")},${blog(2, "Dois")},{"id":3,"title":"Sem data"}]}""", app)
        // Re-importing id 1 replaces its title instead of adding a row, so two items remain.
        BlogItem().parseJSONArray("""{"blog":[${blog(1, "Um novo")}]}""", app)

        val all = BlogItem().apply { loadAllLocalitems(app, null) }.all
        assertEquals(listOf("Um novo", "Dois"), all.map { it.title })
        val item = BlogItem()
        assertTrue(item.localItemById(app, 2))
        assertEquals("l2", item.link)
        assertEquals("12:30", SimpleDateFormat("HH:mm").format(item.date))
        // A failed lookup leaves the fields from the previous successful one, so title is still
        // Dois.
        assertFalse(item.localItemById(app, 3))
        assertEquals("Dois", item.title)
        assertTrue(BlogItem().localItemByField(app, "title", "Um novo"))
        val parsed = BlogItem().apply { parseJSON(blog(1, "Um"), app) }
        assertEquals("12:30", SimpleDateFormat("HH:mm").format(parsed.date))
        assertEquals("i1", parsed.toJSONObject().getString("image_link"))

        item.deleteItem(app, 2)
        assertFalse(BlogItem().localItemById(app, 2))
        // Counts every BROADCAST_BLOG_ITEM_CHANGED sent during this test, from the imports through
        // the delete.
        assertEquals(4, broadcasts(BlogItem.BROADCAST_BLOG_ITEM_CHANGED))
    }

    @Test
    fun playlistItemsAreImportedLookedUpUpdatedAndDeleted() {
        PlaylistItem().parseJSONArray("""{"playlist":[{"id":1,"permalink":"p1","title":"Um"},{"id":2,"permalink":"p2","title":"Dois"},{"id":3}]}""", app)
        PlaylistItem().parseJSONArray("""{"playlist":[{"id":1,"permalink":"p1","title":"Um novo"}]}""", app)

        val all = PlaylistItem().apply { loadAllLocalitems(app, null) }.all
        assertEquals(listOf("Um novo", "Dois"), all.map { it.title })
        val item = PlaylistItem()
        assertTrue(item.localItemByField(app, "permalink", "p2"))
        // As with blogs, the failed p3 lookup keeps the id 2 from the p2 lookup.
        assertFalse(item.localItemByField(app, "permalink", "p3"))
        assertEquals(2L, item.id)
        val copy = PlaylistItem().apply { parseJSON(item.toJSONObject().toString(), app) }
        assertEquals("Dois", copy.title)

        item.deleteItem(app, 2)
        assertFalse(PlaylistItem().localItemById(app, 2))
        assertEquals(4, broadcasts(PlaylistItem.BROADCAST_PLAYLIST_ITEM_CHANGED))
    }
}
