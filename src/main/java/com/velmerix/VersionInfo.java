/*
 * Holds the application version as a parsed Semver constant.
 */
package com.velmerix;

import com.vdurmont.semver4j.Semver;

public class VersionInfo {
    public static final Semver VERSION = new Semver("3.3.3");
}
