package com.htc.util.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class ProjectUtilsTest {

    @Test
    public void readsTheFirmwareCustomizationOnce() {
        // ProjectUtils reads everything when its class loads, so all settings come first.
        System.setProperty("htc.customization.sense_version", "6.0");
        System.setProperty("htc.customization.sku_id", "7");
        System.setProperty("htc.customization.tmous", "true");
        System.setProperty("htc.cmcc", "true");
        ShadowSystemProperties.override("ro.cid", "CID__001");

        assertEquals(6.0f, ProjectUtils.getSenseVersion(), 0f);
        assertEquals("CID__001", ProjectUtils.CID);
        assertTrue(ProjectUtils.IS_PROJECT_A0003);
        assertTrue(ProjectUtils.SUPPORT_KIDZONE);
        assertTrue(ProjectUtils.IS_CMCC);
    }
}
