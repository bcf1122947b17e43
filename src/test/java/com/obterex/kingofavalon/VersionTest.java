/*
 * Calls the print method of eleven module version classes and checks what they log under
 * sdk-log-version: exactly eleven lines, in call order, with the first and last lines checked for
 * the module: name; sdkVersion: form.
 */
package com.obterex.kingofavalon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class VersionTest {
    @Test
    public void everyModuleLogsItsVersionLine() {
        dw.sdk.bi.Version.print();
        dw.sdk.unity.wrapper.Version.print();
        kg.sdk.common.view.Version.print();
        kg.sdk.community.Version.print();
        kg.sdk.giftstore.Version.print();
        kg.sdk.help_center.Version.print();
        kg.sdk.tools.Version.print();
        dw.sdk.notification.Version.print();
        com.obterex.sdk.social.wechat.Version.print();
        com.daldalia.sdk.SdkInfo.print();
        com.obterex.sdk.pay.fun_store.SdkInfo.INSTANCE.print();

        List<String> lines = ShadowLog.getLogsForTag("sdk-log-version").stream()
                .map(item -> item.msg).collect(Collectors.toList());
        // Eleven holds only if each print adds exactly one line and nothing else logs under this
        // tag during the test.
        assertEquals(11, lines.size());
        assertTrue(lines.get(0), lines.get(0).startsWith("module: " + dw.sdk.bi.BuildConfig.SDK_NAME + "; sdkVersion: "));
        // Index 10 is the fun store SdkInfo, called last, so the call order above must match the
        // log order.
        assertTrue(lines.get(10), lines.get(10).startsWith("module: fp.obterex.payment-funstore; sdkVersion: 25.12.0"));
    }
}
