/*
 * Callbacks a signaling channel uses to report opening, closing and each parsed message.
 */
package com.galvilor.core.signaling;

import com.alibaba.fastjson.JSONObject;

public interface SignalListener {

    void onOpen();
    void onClose();
    void onMessage(JSONObject data);
}
