/*
 * Adapts the item state listener to AudioCacheService. Each change goes unchanged to
 * broadcastStatus(), on whichever thread reports it.
 */
package app.brisanix;

/**
 * Passes a cache map's item status changes on to the service's STATUS_CHANGE broadcast.
 */
final class ServiceCacheListener implements ItemStateListener {
	private final AudioCacheService service;

	ServiceCacheListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onItemStateChanged(String itemId, DownloadStatus status) {
		service.broadcastStatus(itemId, status);
	}
}
