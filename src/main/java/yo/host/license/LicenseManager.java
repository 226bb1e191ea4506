/*
 * unlimited starts false and only the package-private, test-visible setter changes it, so
 * isUnlimited otherwise answers false.
 */
package yo.host.license;

import androidx.annotation.VisibleForTesting;

/** Whether the app is paid for; no purchase can be made here, so it answers unpaid. */
public final class LicenseManager {
    private boolean unlimited;

    public boolean isUnlimited() {
        return unlimited;
    }

    @VisibleForTesting
    void setUnlimited(boolean unlimited) {
        this.unlimited = unlimited;
    }
}
