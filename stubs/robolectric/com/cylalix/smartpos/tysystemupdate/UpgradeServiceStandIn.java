// Stand-in for the system-update app's UpgradeService (com.cylalix.smartpos.tysystemupdate/.UpgradeService):
// plugged into Robolectric's bindService for that component; records the update package it is asked to install.
package com.cylalix.smartpos.tysystemupdate;

import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Shadows;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class UpgradeServiceStandIn extends IUpgradeService.Stub {
    public final List<String> upgrades = new ArrayList<>();

    /** Makes bindService to the update service's component reach this object. */
    public static UpgradeServiceStandIn install() {
        UpgradeServiceStandIn service = new UpgradeServiceStandIn();
        ComponentName name = new ComponentName("com.cylalix.smartpos.tysystemupdate",
                "com.cylalix.smartpos.tysystemupdate.UpgradeService");
        Intent intent = new Intent("com.cylalix.smartpos.systemupdate.action.UPGRADESERVICE").setComponent(name);
        Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindServiceForIntent(intent, name, service);
        return service;
    }

    @Override
    public void upgradeAndroidOS(String filePath) {
        upgrades.add(filePath);
    }
}
