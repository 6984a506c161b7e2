/*
 * Registers fake packages with Robolectric's package manager so tests can look up which package
 * holds the provider and which signature it carries. install always adds the framework package
 * signed with PLATFORM, then attaches the provider either to that package or to a separate owner
 * package signed with the given signer.
 */
package com.htc.telephony;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;

import org.robolectric.RuntimeEnvironment;

/** The phone's part for the tests: the maker's framework package, whose provider marks the registry. */
final class RegistryHost {

    static final String FRAMEWORK = "com.htc.sense.hsp";
    static final Signature PLATFORM = new Signature("0a0b0c0d");

    private RegistryHost() {
    }

    /** Installs the framework package, and the provider com.htc.mobiledata in owner signed by signer. */
    static void install(String owner, Signature signer) {
        PackageInfo framework = newPackage(FRAMEWORK, PLATFORM);
        // When owner is the framework itself, the provider goes onto that same PackageInfo, so the
        // signer argument is ignored and the provider is signed with PLATFORM.
        PackageInfo holder = owner.equals(FRAMEWORK) ? framework : newPackage(owner, signer);
        ProviderInfo provider = new ProviderInfo();
        provider.authority = "com.htc.mobiledata";
        provider.name = owner + ".MobileDataProvider";
        provider.packageName = owner;
        provider.applicationInfo = holder.applicationInfo;
        provider.exported = true;
        holder.providers = new ProviderInfo[] {provider};

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(framework);
        // Skipped when the owner is the framework, whose package was just installed with the
        // provider already attached.
        if (holder != framework) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(holder);
        }
    }

    /**
     * Each package gets exactly one signature and an ApplicationInfo whose package name matches,
     * which the provider's applicationInfo then shares.
     */
    private static PackageInfo newPackage(String name, Signature signer) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.signatures = new Signature[] {signer};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        return info;
    }
}
