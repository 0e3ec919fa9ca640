/*
 * Checks what DataCenter stores and looks up: encrypted credentials, favourites, per-clip viewing
 * progress, guide lookups by time, and the service time and account info. Anything meant to
 * persist is read back through a second DataCenter built on the same application context, so it
 * must come from the "DataCenter" shared preferences rather than from fields of the first
 * instance. Guide lookups run on programmes built in the test, with no server involved.
 */
package com.brivetor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DataCenterTest {
    private Context context;
    private DataCenter dataCenter;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        dataCenter = new DataCenter(context);
    }

    @Test
    public void credentialsRoundTripEncrypted() {
        dataCenter.saveEncryptedUserNameAlways("viewer@example.org");
        dataCenter.saveEncryptedPwdAlways("s3cret-Pw");
        // A new instance has only the stored preferences to go on, so matching values prove the
        // round trip through storage.
        DataCenter later = new DataCenter(context);
        assertEquals("viewer@example.org", later.getUserName());
        assertEquals("s3cret-Pw", later.getPwd());
        // Every stored value is read back as a string, and none may contain any part of the user
        // name or password. This proves both are kept in a transformed form rather than in plain
        // text.
        for (Map.Entry<String, ?> e : context.getSharedPreferences("DataCenter", Context.MODE_PRIVATE).getAll().entrySet()) {
            String stored = String.valueOf(e.getValue());
            assertFalse(e.getKey(), stored.contains("viewer") || stored.contains("s3cret"));
        }
        // logout saves an empty password, which reads back as empty
        later.saveEncryptedPwdAlways("");
        assertEquals("", new DataCenter(context).getPwd());
        // Clearing the password leaves the stored user name untouched.
        assertEquals("viewer@example.org", new DataCenter(context).getUserName());
    }

    @Test
    public void favouritesOfChannelsAndTitlesKept() {
        // The channel and the title share the id "101", so the checks below show their favourites
        // are kept in separate sets.
        DataEntity.ChannelIdInfoCls news = new DataEntity.ChannelIdInfoCls();
        news.strChannelId = "101";
        DataEntity.ChannelIdInfoCls sport = new DataEntity.ChannelIdInfoCls();
        sport.strChannelId = "102";
        DataEntity.VodInfoCls title = new DataEntity.VodInfoCls();
        title.strVodId = "101";
        dataCenter.setFavorite(news, true);
        dataCenter.setFavorite(sport, true);
        // Setting a favourite to false removes it again, so sport ends up not stored.
        dataCenter.setFavorite(sport, false);
        DataCenter later = new DataCenter(context);
        assertTrue(later.isFavorite(news));
        assertFalse(later.isFavorite(sport));
        // a title and a channel of the same id are apart
        assertFalse(later.isFavorite(title));
        later.setFavorite(title, true);
        assertTrue(new DataCenter(context).isFavorite(title));
    }

    /**
     * Builds title 2001 with clips indexed 0 to clips-1. The first two fall in season "2001-1" and
     * the rest in "2001-2"; title(3) gives clips 2001-0 and 2001-1 in the first season and 2001-2
     * in the second.
     */
    private static DataEntity.VodInfoCls title(int clips) {
        DataEntity.VodInfoCls vod = new DataEntity.VodInfoCls();
        vod.strVodId = "2001";
        for (int i = 0; i < clips; i++) {
            DataEntity.GetClipIdInfoCls clip = new DataEntity.GetClipIdInfoCls();
            clip.strClipId = "2001-" + i;
            clip.nIndex = i;
            clip.strSeasonId = i < 2 ? "2001-1" : "2001-2";
            vod.mClipList.add(clip);
        }
        return vod;
    }

    @Test
    public void currentClipFollowsProgress() {
        DataEntity.VodInfoCls vod = title(3);
        // With no progress saved, the first clip is current and any clip's progress reads as 0.
        assertSame(vod.mClipList.get(0), dataCenter.getClipIdFromVodInfo(vod));
        assertEquals(0f, dataCenter.getClipProgress(vod.mClipList.get(1)), 0f);

        // Saving progress on a clip also makes it the title's current clip, and that survives a
        // reload.
        dataCenter.saveClipProgress(vod, vod.mClipList.get(1), 0.5f);
        DataCenter later = new DataCenter(context);
        assertSame(vod.mClipList.get(1), later.getClipIdFromVodInfo(vod));
        assertEquals(0.5f, later.getClipProgress(vod.mClipList.get(1)), 0f);

        // watched to the end: the next clip is current; the last one stays
        later.saveClipProgress(vod, vod.mClipList.get(1), 1f);
        assertSame(vod.mClipList.get(2), later.getClipIdFromVodInfo(vod));
        later.saveClipProgress(vod, vod.mClipList.get(2), 1f);
        // The last clip has no successor, so finishing it keeps it as the current clip.
        assertSame(vod.mClipList.get(2), later.getClipIdFromVodInfo(vod));

        // the season picker's list, each season's first clip: the entry of the current clip's season
        DataEntity.VodInfoCls seasons = new DataEntity.VodInfoCls();
        seasons.strVodId = vod.strVodId;
        seasons.mClipList.add(vod.mClipList.get(0));
        seasons.mClipList.add(vod.mClipList.get(2));
        // This makes clip 1, in season "2001-1", current again. The season list holds only clips 0
        // and 2, so the lookup answers with clip 0, the entry for clip 1's season.
        later.saveClipProgress(vod, vod.mClipList.get(1), 0.5f);
        assertSame(vod.mClipList.get(0), later.getClipIdFromVodInfo(seasons));
        // a season's first clip watched to the end: the next clip is still in that season
        later.saveClipProgress(vod, vod.mClipList.get(0), 1f);
        assertSame(vod.mClipList.get(0), later.getClipIdFromVodInfo(seasons));
        // A title with no clips has no current clip.
        assertNull(later.getClipIdFromVodInfo(new DataEntity.VodInfoCls()));
    }

    @Test
    public void guideLookupsByTime() {
        // Builds one day with two back-to-back programmes: first runs from t0 to t0+30 min, second
        // from t0+30 min to t0+90 min.
        DataEntity.ChannelEpg epg = new DataEntity.ChannelEpg();
        DataEntity.DateCls day = new DataEntity.DateCls();
        epg.dates.add(day);
        long t0 = 1_700_000_000_000L;
        DataEntity.EpgProgram first = new DataEntity.EpgProgram();
        first.startTime = t0;
        first.durationMinutes = 30;
        DataEntity.EpgProgram second = new DataEntity.EpgProgram();
        second.startTime = t0 + 30 * 60000L;
        second.durationMinutes = 60;
        first.nextProgram = second;
        day.programs.add(first);
        day.programs.add(second);

        assertNull(dataCenter.findEpgProgram(null, new Date(t0)));
        // One millisecond before the first start matches nothing.
        assertNull(dataCenter.findEpgProgram(epg, new Date(t0 - 1)));
        assertSame(first, dataCenter.findEpgProgram(epg, new Date(t0)));
        // A programme's end is exclusive: at exactly t0+30 min the lookup gives second, not first,
        // and at t0+90 min it finds nothing.
        assertSame(second, dataCenter.findEpgProgram(epg, new Date(t0 + 30 * 60000L)));
        assertNull(dataCenter.findEpgProgram(epg, new Date(t0 + 90 * 60000L)));

        // Without an epgCache, lookups by channel id return null instead of failing.
        assertNull(dataCenter.getEpgProgram("101", new Date(t0)));
        dataCenter.epgCache = new ApiEntity.EpgCacheCls();
        dataCenter.epgCache.epgMap.put("101", epg);
        // Here t0+45 min falls 15 minutes into second.
        assertSame(second, dataCenter.getEpgProgram("101", new Date(t0 + 45 * 60000L)));
        assertNull(dataCenter.getEpgProgram("102", new Date(t0)));
    }

    @Test
    public void serviceTimeAndAccountKept() {
        ApiEntity.UserAppInfoCls info = new ApiEntity.UserAppInfoCls();
        // The service clock is set an hour ahead of the device. getDate must then follow the
        // service time, to within two seconds, rather than the device clock.
        info.lServiceTime = System.currentTimeMillis() + 3600_000L;
        info.nAccountStatus = 2;
        info.lExpireTime = 1_700_000_000_000L;
        // Before any account info is set, the expiry text is empty.
        assertEquals("", dataCenter.getExpireTimeStyle());
        dataCenter.serSeviceTime(info);
        assertSame(info, dataCenter.mUserAppInfoCls);
        assertTrue(Math.abs(dataCenter.getDate().getTime() - info.lServiceTime) < 2000);
        // Only a prefix is compared, so the remaining digits and any time part may vary with the
        // DataCenter's time zone.
        assertTrue(dataCenter.getExpireTimeStyle().startsWith("2023-11-1"));
    }
}
