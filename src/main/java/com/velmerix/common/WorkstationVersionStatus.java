/*
 * Holds one snapshot of version and update information: three version strings, four nullable
 * Boolean flags, a cut-off string, a download URL and a message. Every setter returns the same
 * instance, so a caller can fill it in one chained expression. Every getter returns the stored
 * value as it is, or null if it was never set. equals, hashCode and toString all read the ten
 * fields through the getters, so two instances with the same field values compare equal and hash
 * alike. No field is checked or derived; each holds exactly what the last setter stored.
 */
package com.velmerix.common;

import com.yworks.util.annotation.Obfuscation;

/**
 * Represents the status of the current version of the workstation with respect to available updates.
 */
@Obfuscation
public class WorkstationVersionStatus {
    /**
     * Version values are kept as plain strings and nothing here parses or orders them. equals
     * compares them character for character, so "1.0" and "1.0.0" count as different.
     */
    private String currentVersion;
    private String minimumVersion;
    private String latestVersion;
    /**
     * The flags use the Boolean wrapper, so each has three states: true, false and null for never
     * set. A caller that unboxes a getter result into boolean must handle the null case, or
     * unboxing throws.
     */
    private Boolean updateRequired;
    private Boolean hardUpdateRequired;
    private Boolean policyHardUpdateRequired;
    private Boolean skipHardUpgrade;
    /**
     * Stored as a string with no format check; nothing here turns it into a date or a number.
     */
    private String cutOff;
    private String downloadUrl;
    private String message;

    public String getCurrentVersion() {
        return currentVersion;
    }

    public String getMinimumVersion() {
        return minimumVersion;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public Boolean getUpdateRequired() {
        return updateRequired;
    }

    public Boolean getHardUpdateRequired() {
        return hardUpdateRequired;
    }

    public Boolean getPolicyHardUpdateRequired() {
        return policyHardUpdateRequired;
    }

    public Boolean getSkipHardUpgrade() {
        return skipHardUpgrade;
    }

    public String getCutOff() {
        return cutOff;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Returns this rather than void so calls chain, as in new
     * WorkstationVersionStatus().setCurrentVersion(a).setLatestVersion(b). Each setter overwrites
     * its field, null included.
     */
    public WorkstationVersionStatus setCurrentVersion(String currentVersion) {
        this.currentVersion = currentVersion;
        return this;
    }

    public WorkstationVersionStatus setMinimumVersion(String minimumVersion) {
        this.minimumVersion = minimumVersion;
        return this;
    }

    public WorkstationVersionStatus setLatestVersion(String latestVersion) {
        this.latestVersion = latestVersion;
        return this;
    }

    public WorkstationVersionStatus setUpdateRequired(Boolean updateRequired) {
        this.updateRequired = updateRequired;
        return this;
    }

    public WorkstationVersionStatus setHardUpdateRequired(Boolean hardUpdateRequired) {
        this.hardUpdateRequired = hardUpdateRequired;
        return this;
    }

    public WorkstationVersionStatus setPolicyHardUpdateRequired(Boolean policyHardUpdateRequired) {
        this.policyHardUpdateRequired = policyHardUpdateRequired;
        return this;
    }

    public WorkstationVersionStatus setSkipHardUpgrade(Boolean skipHardUpgrade) {
        this.skipHardUpgrade = skipHardUpgrade;
        return this;
    }

    public WorkstationVersionStatus setCutOff(String cutOff) {
        this.cutOff = cutOff;
        return this;
    }

    public WorkstationVersionStatus setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
        return this;
    }

    public WorkstationVersionStatus setMessage(String message) {
        this.message = message;
        return this;
    }

    /**
     * Two objects are equal only when the other is this type, the other's canEqual accepts this
     * object, and all ten fields match, with two nulls counting as a match.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof WorkstationVersionStatus)) return false;
        final WorkstationVersionStatus other = (WorkstationVersionStatus) o;
        // Asking the other object, not this one, lets a subclass that overrides canEqual refuse
        // equality in both directions, which keeps equals symmetric across the class hierarchy.
        if (!other.canEqual((Object) this)) return false;
        final Object this$updateRequired = this.getUpdateRequired();
        final Object other$updateRequired = other.getUpdateRequired();
        // The same null-safe test repeats for every field below: a null here matches only a null
        // there, and otherwise Boolean.equals or String.equals decides. The method returns false
        // at the first mismatch.
        if (this$updateRequired == null ? other$updateRequired != null : !this$updateRequired.equals(other$updateRequired))
            return false;
        final Object this$hardUpdateRequired = this.getHardUpdateRequired();
        final Object other$hardUpdateRequired = other.getHardUpdateRequired();
        if (this$hardUpdateRequired == null ? other$hardUpdateRequired != null : !this$hardUpdateRequired.equals(other$hardUpdateRequired))
            return false;
        final Object this$policyHardUpdateRequired = this.getPolicyHardUpdateRequired();
        final Object other$policyHardUpdateRequired = other.getPolicyHardUpdateRequired();
        if (this$policyHardUpdateRequired == null ? other$policyHardUpdateRequired != null : !this$policyHardUpdateRequired.equals(other$policyHardUpdateRequired))
            return false;
        final Object this$skipHardUpgrade = this.getSkipHardUpgrade();
        final Object other$skipHardUpgrade = other.getSkipHardUpgrade();
        if (this$skipHardUpgrade == null ? other$skipHardUpgrade != null : !this$skipHardUpgrade.equals(other$skipHardUpgrade))
            return false;
        final Object this$currentVersion = this.getCurrentVersion();
        final Object other$currentVersion = other.getCurrentVersion();
        if (this$currentVersion == null ? other$currentVersion != null : !this$currentVersion.equals(other$currentVersion))
            return false;
        final Object this$minimumVersion = this.getMinimumVersion();
        final Object other$minimumVersion = other.getMinimumVersion();
        if (this$minimumVersion == null ? other$minimumVersion != null : !this$minimumVersion.equals(other$minimumVersion))
            return false;
        final Object this$latestVersion = this.getLatestVersion();
        final Object other$latestVersion = other.getLatestVersion();
        if (this$latestVersion == null ? other$latestVersion != null : !this$latestVersion.equals(other$latestVersion))
            return false;
        final Object this$cutOff = this.getCutOff();
        final Object other$cutOff = other.getCutOff();
        if (this$cutOff == null ? other$cutOff != null : !this$cutOff.equals(other$cutOff)) return false;
        final Object this$downloadUrl = this.getDownloadUrl();
        final Object other$downloadUrl = other.getDownloadUrl();
        if (this$downloadUrl == null ? other$downloadUrl != null : !this$downloadUrl.equals(other$downloadUrl))
            return false;
        final Object this$message = this.getMessage();
        final Object other$message = other.getMessage();
        if (this$message == null ? other$message != null : !this$message.equals(other$message)) return false;
        return true;
    }

    /**
     * A subclass that adds fields can override this to accept only its own type; here any instance
     * of this class, subclasses included, qualifies.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof WorkstationVersionStatus;
    }

    /**
     * Folds the fields in the same order that equals compares them, so equal objects always get
     * equal hashes.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $updateRequired = this.getUpdateRequired();
        // Each step multiplies the running total by 59 and adds the field's hash, or 43 for null,
        // and int arithmetic wraps on overflow. With updateRequired TRUE, whose hash is 1231, the
        // first step gives 1 * 59 + 1231 = 1290. With it null, the first step gives 1 * 59 + 43 =
        // 102, and a null hardUpdateRequired then gives 102 * 59 + 43 = 6061.
        result = result * PRIME + ($updateRequired == null ? 43 : $updateRequired.hashCode());
        final Object $hardUpdateRequired = this.getHardUpdateRequired();
        result = result * PRIME + ($hardUpdateRequired == null ? 43 : $hardUpdateRequired.hashCode());
        final Object $policyHardUpdateRequired = this.getPolicyHardUpdateRequired();
        result = result * PRIME + ($policyHardUpdateRequired == null ? 43 : $policyHardUpdateRequired.hashCode());
        final Object $skipHardUpgrade = this.getSkipHardUpgrade();
        result = result * PRIME + ($skipHardUpgrade == null ? 43 : $skipHardUpgrade.hashCode());
        final Object $currentVersion = this.getCurrentVersion();
        result = result * PRIME + ($currentVersion == null ? 43 : $currentVersion.hashCode());
        final Object $minimumVersion = this.getMinimumVersion();
        result = result * PRIME + ($minimumVersion == null ? 43 : $minimumVersion.hashCode());
        final Object $latestVersion = this.getLatestVersion();
        result = result * PRIME + ($latestVersion == null ? 43 : $latestVersion.hashCode());
        final Object $cutOff = this.getCutOff();
        result = result * PRIME + ($cutOff == null ? 43 : $cutOff.hashCode());
        final Object $downloadUrl = this.getDownloadUrl();
        result = result * PRIME + ($downloadUrl == null ? 43 : $downloadUrl.hashCode());
        final Object $message = this.getMessage();
        result = result * PRIME + ($message == null ? 43 : $message.hashCode());
        return result;
    }

    /**
     * Lists all ten fields by name in declaration order. A null value prints as the text null, so
     * the result itself is never null.
     */
    @Override
    public String toString() {
        return "WorkstationVersionStatus(currentVersion=" + this.getCurrentVersion() + ", minimumVersion=" + this.getMinimumVersion() + ", latestVersion=" + this.getLatestVersion() + ", updateRequired=" + this.getUpdateRequired() + ", hardUpdateRequired=" + this.getHardUpdateRequired() + ", policyHardUpdateRequired=" + this.getPolicyHardUpdateRequired() + ", skipHardUpgrade=" + this.getSkipHardUpgrade() + ", cutOff=" + this.getCutOff() + ", downloadUrl=" + this.getDownloadUrl() + ", message=" + this.getMessage() + ")";
    }
}
