/*
 * Runs after FileDeleteTask, on the main thread through onPostExecute, and reports back through
 * the owning AudioCacheService.
 */
package app.brisanix;

/**
 * Once a cached file is deleted, unpins its item, sets it READY and broadcasts DELETED; a failed
 * delete is broadcast as an error.
 */
final class DeleteCallback {
	private final AudioCacheService service;
	private final String uri, path;

	DeleteCallback(AudioCacheService service, String uri, String path) {
		this.service = service;
		this.uri = uri;
		this.path = path;
	}

	void onDeleted(boolean deleted) {
		if(deleted) {
			service.setItemFlag(uri, false);
			// Both item updates are made before broadcastDeleted runs.
			service.setItemState(uri, DownloadStatus.READY);
			service.broadcastDeleted(uri, path);
		} else {
			service.broadcastErrorMessage(uri, "Could not delete " + path);
		}
	}
}
