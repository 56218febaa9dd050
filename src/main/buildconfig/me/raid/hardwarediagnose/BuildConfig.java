package me.raid.hardwarediagnose;

/**
 * What Android's build would generate; BUILD_TYPE comes from the Maven property build.type ("internal" or
 * "user"). It is not final, so that Kotlin callers read it at run time and a run or test may choose the other.
 */
public final class BuildConfig {
    public static String BUILD_TYPE = "${build.type}";
}
