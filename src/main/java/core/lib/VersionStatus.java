/*
 * Outcomes a version check can report, for beta builds, release builds or a failed check.
 */
package core.lib;

public enum VersionStatus {
    BETA_EXPIRED, BETA_UPDATE_AVAILABLE, BETA_VALID, CHECK_FAILED, RELEASE_OUT_OF_DATE, RELEASE_VALID
}
