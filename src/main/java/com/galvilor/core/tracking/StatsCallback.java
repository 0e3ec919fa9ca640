/*
 * Handles the response to one stats report and holds the counter values that report carried. On a
 * successful result those amounts are subtracted from the live counters, so the next report covers
 * only traffic since this one. A non-zero result, or three failures in a row, cancels the report
 * timer and stops further reports.
 */
package com.galvilor.core.tracking;

import com.alibaba.fastjson.JSONObject;
import com.orhanobut.logger.Logger;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class StatsCallback implements Callback {

    final TrackerClient client;
    /**
     * A snapshot taken when the request was built: if 500 was reported and the live count has
     * since reached 800, 300 remains after success.
     */
    final long p2pDownloaded;
    final long p2pUploaded;
    final long httpDownloaded;
    final int failConns;
    final int conns;

    StatsCallback(TrackerClient client, long p2pDownloaded, long p2pUploaded, long httpDownloaded, int failConns, int conns) {
        this.client = client;
        this.p2pDownloaded = p2pDownloaded;
        this.p2pUploaded = p2pUploaded;
        this.httpDownloaded = httpDownloaded;
        this.failConns = failConns;
        this.conns = conns;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Logger.e("stats request failure " + e.getMessage());
        client.statsFailures++;
        // stop reporting after three failures in a row
        if (client.statsFailures >= 3 && client.timer != null) {
            client.timer.cancel();
            client.timer = null;
        }
    }

    @Override
    public void onResponse(Call call, Response response) {
        // Any response, even a non-200 one, resets the count of consecutive failures.
        client.statsFailures = 0;
        if (response.code() == 200) {
            try {
                JSONObject resultObj = JSONObject.parseObject(response.body().string());
                if (resultObj == null) {
                    // An empty body becomes an empty object, whose ret reads as 0 and counts as
                    // success.
                    resultObj = new JSONObject();
                }
                if (resultObj.getIntValue("ret") == 0) {
                    // All five counters, including the client's own, are adjusted only when a
                    // scheduler exists.
                    if (client.scheduler != null) {
                        client.scheduler.decreP2pDownloadedBy(p2pDownloaded);
                        client.scheduler.decreP2pUploadedBy(p2pUploaded);
                        client.scheduler.decreHttpDownloadedBy(httpDownloaded);
                        client.failConns.addAndGet(-failConns);
                        client.connCount.addAndGet(-conns);
                    }
                } else {
                    String msg = "";
                    JSONObject data = resultObj.getJSONObject("data");
                    if (data != null) {
                        msg = data.getString("msg");
                    }
                    Logger.e(client.peerId + " stats ret -1 msg: "+msg);
                    // Nulling the timer after cancel lets the checks here and in onFailure skip it
                    // next time.
                    if (client.timer != null) {
                        client.timer.cancel();
                        client.timer = null;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            response.close();
        }
    }
}
