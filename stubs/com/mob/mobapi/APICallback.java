package com.mob.mobapi;

import java.util.Map;

/**
 * Stand-in for the news SDK's callback: the parsed answer of a request, or its failure.
 */
public interface APICallback {
    void onSuccess(API api, int action, Map<String, Object> map);

    void onError(API api, int action, Throwable throwable);
}
