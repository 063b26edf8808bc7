// Stand-in for AppUpdater's AppUpdaterError (com.github.javiersantos:AppUpdater, JitPack only, not
// served by any registry here). The AppUpdaterUtils stand-in reports this value when no version
// can be determined; the app only prints it.
package com.github.javiersantos.appupdater.enums;

public enum AppUpdaterError {
    UPDATE_VARIES_BY_DEVICE
}
