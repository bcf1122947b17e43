/*
 * Core-tagged session_end event that adds the current session length, converted to a string, to
 * the shared properties.
 */
package com.obterex.sdk.bi.events;

import com.obterex.sdk.utils.ContextUtils;

import org.json.JSONException;

public class BiKpiSessionEndEvent extends BiBaseEvent {

    public BiKpiSessionEndEvent() {
        super("session_end", EventTag.Core);
        try {
            properties.put("session_length", "" + ContextUtils.getSessionLength());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
