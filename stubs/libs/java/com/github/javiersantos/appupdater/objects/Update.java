// Stand-in for AppUpdater's Update (com.github.javiersantos:AppUpdater, JitPack only, not served
// by any registry here): the answer of the AppUpdaterUtils stand-in, with the member the app calls.
package com.github.javiersantos.appupdater.objects;

public class Update {

    private final String latestVersion;

    public Update(String latestVersion) {
        this.latestVersion = latestVersion;
    }

    public String getLatestVersion() {
        return latestVersion;
    }
}
