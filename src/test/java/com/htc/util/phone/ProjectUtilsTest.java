package com.htc.util.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * ProjectUtils reads everything once, when its class loads, so each phone sets all first and runs
 * in a sandbox (class loader) of its own: a distinct instrumentedPackages value gives it one.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectUtilsTest {

    @After
    public void clearProperties() {
        System.clearProperty("htc.customization.sense_version");
        System.clearProperty("htc.customization.sku_id");
        System.clearProperty("htc.customization.tmous");
        System.clearProperty("htc.cmcc");
    }

    @Test
    @Config(instrumentedPackages = "phone.one")
    public void readsTheFirmwareCustomizationOnce() {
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

    @Test
    @Config(instrumentedPackages = "phone.two")
    public void anotherPhoneHasTheFlagsFalse() {
        // An unreadable Sense version falls back to 5.5; no T-Mobile US, no CMCC.
        System.setProperty("htc.customization.sense_version", "unknown");
        System.setProperty("htc.customization.sku_id", "12");
        ShadowSystemProperties.override("ro.cid", "CID__044");

        assertEquals(5.5f, ProjectUtils.getSenseVersion(), 0f);
        assertEquals("CID__044", ProjectUtils.CID);
        assertFalse(ProjectUtils.IS_PROJECT_A0003);
        assertFalse(ProjectUtils.SUPPORT_KIDZONE);
        assertFalse(ProjectUtils.IS_CMCC);
    }
}
