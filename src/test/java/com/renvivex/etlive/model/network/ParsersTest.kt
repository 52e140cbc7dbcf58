/*
 * Checks the REST parsers on JSON fed through an okio Buffer, both by what they return and by the
 * holders (RefreshSettings, StreamKeys, MuxConfig, FMSConfig) they fill as they go. Each test
 * builds its JSON inline, with unknown keys mixed in, so the parsers are shown to skip them. Each
 * holder assertion reads values that the parse called just before it in the same test has set.
 */
package com.renvivex.etlive.model.network

import com.renvivex.etlive.model.ETLiveSegment
import com.renvivex.etlive.model.RefreshSettings
import com.renvivex.etlive.model.StreamKeys
import com.renvivex.etlive.model.TraySegment
import com.renvivex.etlive.model.VideoViewMode
import com.renvivex.etlive.model.network.fms.FMSConfig
import com.renvivex.etlive.model.network.fms.FMSParser
import com.renvivex.etlive.model.network.home.AndroidSettingsParser
import com.renvivex.etlive.model.network.home.MobileCategoriesParser
import com.renvivex.etlive.model.network.home.TraysParser
import com.renvivex.etlive.model.tracking.objects.MuxConfig
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The REST parsers of model/network/home and model/network/fms on the shapes the backend sends. */
class ParsersTest {

    /**
     * Wraps the text in a Buffer, the source type that every parser here reads from.
     */
    private fun json(text: String) = Buffer().writeUtf8(text)

    /**
     * The id argument is spliced in raw together with its own trailing comma, so a caller can pass
     * a numeric StoryId, a quoted one, or an empty string to leave the key out; the fixed fields
     * give a Duration with a zero hour part and an AdTags list that holds a null.
     */
    private fun segment(id: String, url: String) =
        """{"StoryHead":"Story",$id"AssetURL":"$url","Duration":"00:03:25","UpNext":"next",""" +
            """"AdTags":["Red Carpet",null],"Kicker":"sponsor","Category":"label"}"""

    @Test
    fun traysKeepValidSegmentsAndMarkTheLiveOne() {
        // The four items have a numeric id, a string id, no id, and an empty asset URL; only the
        // first two survive, and the item-less "Empty" playlist yields no tray. With the flag true
        // the first item becomes LIVE and the rest DVR.
        val trays = TraysParser.parse(json(
            """{"settings":{"dvrRefreshInterval":7000,"vodRefreshInterval":60000,"contentTimeForAds":90},
               "unknown":1,
               "playlists":[{"category":"Latest","items":[
                 ${segment("\"StoryId\":1,", "a.m3u8")},
                 ${segment("\"StoryId\":\"2\",", "b.m3u8")},
                 ${segment("", "no-id.m3u8")},
                 ${segment("\"StoryId\":4,", "")}]},
                {"category":"Empty"}]}"""), true)!!

        assertEquals(1, trays.size)
        val items = trays[0].items
        assertEquals(listOf("1", "2"), items.map { it.storyId })
        assertEquals(listOf(VideoViewMode.LIVE, VideoViewMode.DVR), items.map { it.videoViewMode })
        // "00:03:25" comes back as "03:25": the zero hour part is dropped.
        assertEquals("03:25", items[0].duration)
        // The null entry of AdTags is left out.
        assertEquals(listOf("Red Carpet"), items[0].adTags)
        assertEquals("sponsor", items[0].sponsor)
        assertEquals(7000L, RefreshSettings.dvrRefreshInterval)
        assertEquals(90L, RefreshSettings.contentTimeForAds)

        // With the flag false every item is VOD.
        val vod = TraysParser.parse(json("""{"playlists":[{"category":"A","items":[${segment("\"StoryId\":5,", "c")}]}]}"""), false)!!
        assertEquals(VideoViewMode.VOD, vod[0].items[0].videoViewMode)
        // A body without playlists gives null, not an empty list.
        assertNull(TraysParser.parse(json("""{"settings":{}}"""), false))
    }

    @Test
    fun traysDropSegmentsWhoseIdOrAssetUrlIsNull() {
        // Explicit JSON nulls for StoryId or AssetURL count the same as missing keys.
        val trays = TraysParser.parse(json(
            """{"playlists":[{"category":"A","items":[{"StoryId":null,"AssetURL":"a"},
               {"StoryId":2,"AssetURL":null},{"StoryId":3,"AssetURL":"c"}]}]}"""), false)!!
        assertEquals(listOf("3"), trays[0].items.map { it.storyId })
    }

    @Test
    fun equalTraySegmentsHashAlike() {
        // These differ in asset URL and view mode but share category and story id, so equality and
        // hashCode must ignore the first two.
        val dvr = TraySegment("Latest", ETLiveSegment(storyId = "7", assetURL = "a.m3u8", videoViewMode = VideoViewMode.DVR))
        val live = TraySegment("Latest", ETLiveSegment(storyId = "7", assetURL = "b.m3u8", videoViewMode = VideoViewMode.LIVE))
        assertEquals(dvr, live)
        assertEquals(1, hashSetOf(dvr, live).size)
    }

    @Test
    fun mobileCategoriesDropIncompleteEntries() {
        // The label is capitalised ("news" gives "News"), the entry without a url is dropped, and
        // an extra key does not spoil an entry.
        val categories = MobileCategoriesParser.parseMobileCategories(json(
            """{"mobile_categories":[{"label":"news","url":"https://n"},{"label":"tv"},{"url":"https://x","label":"music","x":1}]}"""))!!
        assertEquals(listOf("News", "Music"), categories.map { it.label })
        // Without the mobile_categories key the result is null.
        assertNull(MobileCategoriesParser.parseMobileCategories(json("""{"other":[]}""")))
    }

    @Test
    fun androidSettingsFillTheHolders() {
        // The qos params are a list of name/value pairs; MuxConfig.propertyKey takes the value of
        // the pair named propertyKey and skips the others.
        AndroidSettingsParser.parse(json(
            """{"mediaHeartbeat":{"server":"s"},"qos":{"name":"mux","enabled":true,
               "params":[{"name":"other","value":"x"},{"name":"propertyKey","value":"mux-key"}]},
               "daiKey":"dai","dvrRefreshInterval":5000,"vodRefreshInterval":300000,"contentTimeForAds":360,
               "mpxDvrID":"dvr","mpxLiveID":"live","playerPreviewImage":"p","extra":[1]}"""))
        assertEquals("mux-key", MuxConfig.propertyKey)
        assertEquals("dai", StreamKeys.daiKey)
        assertEquals("live", StreamKeys.mpxLiveID)
        assertEquals(300000L, RefreshSettings.vodRefreshInterval)
    }

    @Test
    fun fmsParamsAreRead() {
        // fms_id_ttl stays a string, and an unknown key inside fms_params is ignored.
        FMSParser.parse(json(
            """{"fms_id_ttl":"3600","other":{},"fms_params":{"_fw_vcid2":"vcid","fms_ifa":"ifa","unknown":"u","fms_userid":"user"}}"""))
        assertEquals("3600", FMSConfig.fms_id_ttl)
        assertEquals("vcid", FMSConfig.fms_params._fw_vcid2)
        assertEquals("user", FMSConfig.fms_params.fms_userid)
    }
}
