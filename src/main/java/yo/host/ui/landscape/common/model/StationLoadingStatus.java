/*
 * Station loading reports PROGRESS first, then ends in DONE or ERROR.
 */
package yo.host.ui.landscape.common.model;

public enum StationLoadingStatus {
    PROGRESS,
    DONE,
    ERROR
}
