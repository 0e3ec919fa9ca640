/*
 * Exercises ApiServer's sign-in, guide, recordings, time-shift and activation-code calls against
 * an IptvStandIn server that is started before each test and stopped after it. setUp writes that
 * server's address into the "DataCenter" preferences before building the DataCenter and the
 * ApiServer that wraps it, so every call goes to the local server. Each test signs in first, then
 * issues its calls through await, which pumps the main looper until the callback has fired and
 * checks that it fired on the main thread. The Result holder carries the callback's outcome back
 * to the test body.
 */
package com.brivetor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.brivetor.stub.IptvStandIn;
import com.brivetor.utility.HttpUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.function.Consumer;

/** ApiServer against the service stand-in on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public class ApiServerTest {
    private IptvStandIn standIn;
    private DataCenter dataCenter;
    private ApiServer api;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take any free loopback port; getAddress later reports where it
        // ended up, so tests never collide on a fixed port.
        standIn = new IptvStandIn(0).begin();
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the address is already stored when the DataCenter on
        // the next lines is built from the same preferences file.
        context.getSharedPreferences("DataCenter", Context.MODE_PRIVATE).edit()
                .putString("serviceAddress", standIn.getAddress()).commit();
        dataCenter = new DataCenter(context);
        api = new ApiServer(dataCenter);
    }

    @After
    public void tearDown() {
        // Stopping the server frees its port and its threads; the next test's setUp starts a fresh
        // one with default data.
        standIn.stop();
    }

    /**
     * Filled in by the callback in await: done ends the polling loop, and onMain records which
     * thread delivered the answer.
     */
    static class Result<T> {
        boolean done, ok, onMain;
        ApiServer.Response<T> response;
        HttpUtility.eTypeHttp type;
    }

    /** Makes the call and runs the main looper until its callback came. */
    private <T> Result<T> await(Consumer<ApiServer.classType<T>> call) throws InterruptedException {
        final Result<T> r = new Result<>();
        call.accept(new ApiServer.classType<T>() {
            @Override
            public void onResult(boolean isOK, ApiServer.Response<T> response, HttpUtility.eTypeHttp eType, Throwable throwable) {
                r.done = true;
                r.ok = isOK;
                r.response = response;
                r.type = eType;
                r.onMain = Looper.myLooper() == Looper.getMainLooper();
            }
        });
        // The 15-second deadline bounds the wait. A call that never answers leaves done false, so
        // the assertion below fails instead of the test hanging.
        long end = System.currentTimeMillis() + 15000;
        while (!r.done && System.currentTimeMillis() < end) {
            // The callback is delivered through the paused Robolectric main looper, so it runs
            // only when the loop idles that looper. The short sleep gives the network thread time
            // to get the answer.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("callback came", r.done);
        assertTrue("callback on the main thread", r.onMain);
        return r;
    }

    private void signIn() throws InterruptedException {
        // Typing the lambda parameter fixes T as UserAppInfoCls, since nothing else in the call
        // lets Java infer it.
        assertTrue(await((ApiServer.classType<ApiEntity.UserAppInfoCls> cb) -> api.apiServerSignIn("demo", "demo1234", cb)).ok);
    }

    @Test
    public void guideProgrammesFollowOneAnother() throws Exception {
        signIn();
        Result<ApiEntity.EpgCacheCls> epg = await(cb -> api.apiServerEpg(cb));
        assertTrue(epg.ok);
        // The guide is stored by hand because getEpgProgram searches only dataCenter.epgCache and
        // finds nothing until the cache is set.
        dataCenter.epgCache = epg.response.mType;
        Date now = dataCenter.getDate();
        DataEntity.EpgProgram onAir = dataCenter.getEpgProgram("101", now);
        assertNotNull(onAir);
        assertTrue(onAir.startTime <= now.getTime());
        assertTrue(onAir.mDateCls.programs.contains(onAir));
        // the guide runs on into the next days, programme after programme
        DataEntity.EpgProgram p = onAir;
        int count = 0;
        while (p.nextProgram != null) {
            // Each programme must end exactly where the next begins. For example, a 30-minute
            // programme starting at t has its successor at t + 1,800,000 ms.
            assertEquals(p.startTime + p.durationMinutes * 60000L, p.nextProgram.startTime);
            p = p.nextProgram;
            count++;
        }
        // More than ten links shows the chain runs past the current day rather than stopping at
        // the programme on air.
        assertTrue(count > 10);
        // Channel 105 has a guide entry with no dates, so an empty guide is expected here and is
        // not an error.
        assertTrue(dataCenter.epgCache.epgMap.get("105").dates.isEmpty());
    }

    @Test
    public void recordsByDayLinkedAndPlayable() throws Exception {
        signIn();
        Result<ApiEntity.DateArrayInfoCls> records = await(cb -> api.apiServerRecords("101", cb));
        assertTrue(records.ok);
        ArrayList<DataEntity.DateCls> days = records.response.mType.mDateClsArry;
        assertTrue(days.size() >= 3);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        // Days are formatted in the DataCenter's time zone, the same zone the records are grouped
        // by. In another zone, a programme near midnight would format to the neighbouring date and
        // fail the check below.
        format.setTimeZone(dataCenter.getTimeZone());
        ArrayList<DataEntity.StreamInfoArrayCls> all = new ArrayList<>();
        for (int d = 0; d < days.size(); d++) {
            DataEntity.DateCls day = days.get(d);
            // yyyy-MM-dd strings sort in calendar order, so a plain string comparison shows the
            // days are strictly ascending and unique.
            assertTrue(d == 0 || day.strDate.compareTo(days.get(d - 1).strDate) > 0);
            for (DataEntity.EpgItem item : day.programs) {
                assertSame(day, item.mDateCls);
                assertEquals(day.strDate, format.format(new Date(item.startTime)));
                all.add((DataEntity.StreamInfoArrayCls) item);
            }
        }
        // Across all days the records form one doubly linked list in start order: the first has no
        // previous record, the last has no next one, and the links cross day boundaries.
        assertNull(all.get(0).mPrevRecord);
        assertNull(all.get(all.size() - 1).mNextRecord);
        for (int i = 0; i + 1 < all.size(); i++) {
            assertSame(all.get(i + 1), all.get(i).mNextRecord);
            assertSame(all.get(i), all.get(i + 1).mPrevRecord);
            assertTrue(all.get(i).startTime < all.get(i + 1).startTime);
        }
        // The last record has already ended by the device clock, so only finished programmes are
        // listed as records.
        assertTrue(all.get(all.size() - 1).startTime + all.get(all.size() - 1).durationMinutes * 60000L <= System.currentTimeMillis());

        Result<DataEntity.GetStreamInfoCls> stream = await(cb -> api.apiServerRecordStream("101", all.get(0), cb));
        assertTrue(stream.ok);
        assertEquals("on", stream.response.mType.strHlsPull);
        assertTrue(stream.response.mType.strUrl.startsWith(standIn.getAddress()));
    }

    @Test
    public void aChannelWithoutTimeShiftIsRefused() throws Exception {
        signIn();
        // Channel 103 offers no time shift. The call reports failure as a ServiceError, yet still
        // carries the service's code in the response.
        Result<ApiEntity.TimeShiftInfoCls> none = await(cb -> api.apiServerTimeShift("103", cb));
        assertFalse(none.ok);
        assertEquals(HttpUtility.eTypeHttp.ServiceError, none.type);
        assertEquals("noTimeShift", none.response.strCode);
    }

    @Test
    public void activationCodeRefusedUnlessTheTestSetsOne() throws Exception {
        signIn();
        Result<ApiEntity.UserAppInfoCls> refused = await(cb -> api.apiServerAuthCode("ABCD-1234", cb));
        assertFalse(refused.ok);
        assertEquals("authRefused", refused.response.strCode);

        // The server refuses every activation code until the test registers one. The accepted
        // account must then expire more than nine days from now, which leaves a day of slack for
        // the ten days granted.
        standIn.acceptActivationCode("ABCD-1234", "Premium", 10);
        Result<ApiEntity.UserAppInfoCls> accepted = await(cb -> api.apiServerAuthCode("ABCD-1234", cb));
        assertTrue(accepted.ok);
        assertEquals(3, accepted.response.mType.nAccountStatus);
        assertTrue(accepted.response.mType.lExpireTime > System.currentTimeMillis() + 9 * 86400000L);
    }
}
