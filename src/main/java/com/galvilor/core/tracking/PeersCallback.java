/*
 * The callback for the peers request. The body of a 200 response is parsed as JSON and passed to
 * the tracker client, other statuses are closed, and failures are only logged.
 */
package com.galvilor.core.tracking;

import com.alibaba.fastjson.JSONObject;
import com.galvilor.core.logger.LoggerUtil;
import com.orhanobut.logger.Logger;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class PeersCallback implements Callback {

    final TrackerClient client;

    PeersCallback(TrackerClient client) {
        this.client = client;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Unlike the channel request, a failure here is neither retried nor reported.
        Logger.e("doPeersReq fail %s", e.getMessage());
    }

    @Override
    public void onResponse(Call call, Response response) {
        if (response.code() == 200) {
            try {
                JSONObject obj = JSONObject.parseObject(response.body().string());
                if (null == obj) return;
                if (LoggerUtil.isDebug()) Logger.d(obj);
                client.handlePeersResponse(obj);
            } catch (Exception e) {
                // Catches any exception, including those thrown by handlePeersResponse, and prints
                // it.
                e.printStackTrace();
            }
        } else {
            response.close();
        }
    }
}
