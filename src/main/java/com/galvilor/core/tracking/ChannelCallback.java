/*
 * Handles the async channel request. A failure is reported, and on a change from connected to
 * disconnected the P2P listener is told the server is gone. The body of a 200 response is parsed
 * and handed to the tracker client.
 */
package com.galvilor.core.tracking;

import com.alibaba.fastjson.JSONObject;
import com.galvilor.core.utils.EngineException;
import com.galvilor.core.utils.ErrorReporter;
import com.orhanobut.logger.Logger;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class ChannelCallback implements Callback {

    final TrackerClient client;

    ChannelCallback(TrackerClient client) {
        this.client = client;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Logger.e("doChannelReq fail %s", e.getMessage());
        ErrorReporter.getInstance().reportRequestError(new EngineException(e));
        // Checking connected first means the disconnect notice is posted once per change, not on
        // every failed request.
        if (client.connected) {
            client.connected = false;
            if (null != client.p2pListener) TrackerClient.handler.post(new ChannelFailNotifier(this));
        }
    }

    @Override
    public void onResponse(Call call, Response response) {
        if (response.code() == 200) {
            try {
                JSONObject obj = JSONObject.parseObject(response.body().string());
                if (null == obj) return;
                Logger.i("channel response body: "+obj);
                client.handleChannelResponse(obj);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // Non-200 responses are closed without reading the body.
            response.close();
        }
    }
}
