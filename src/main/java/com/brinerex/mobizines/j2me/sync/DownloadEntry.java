package com.brinerex.mobizines.j2me.sync;

/**
 * One idp_details item of a sync reply: the app it is for, where to download it, its queue id
 * (reported back as success or failed) and whether it is gzip-compressed.
 */
final class DownloadEntry {
    private String appId;
    private String url;
    private String successMessage;
    private String queueId;
    private boolean compressed = true;

    final String getAppId() { return appId; }

    final void setAppId(String appId) { this.appId = appId; }

    final String getDownloadUrl() { return url; }

    final void setUrl(String url) { this.url = url; }

    final String getSuccessMessage() { return successMessage; }

    final void setSuccessMessage(String msg) { successMessage = msg; }

    /** The q_id the server queued this download under. */
    final String getQueueId() { return queueId; }

    final void setQueueId(String id) { queueId = id; }

    final boolean isCompressed() { return compressed; }

    final void setCompressed(boolean compressed) { this.compressed = compressed; }
}
