/*
 * Applies the playlist manager service's results to the screen. A loaded or expanded playlist
 * replaces the screen's list and keeps the user's current repeat and shuffle settings; it is then
 * pushed to the audio service and rebound to the list view. A failed load falls back to expanding
 * the playlist, and an expansion error only clears the refresh spinner.
 */
package app.brisanix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio32187$PlaylistManagerReceiver extends BroadcastReceiver
{
  final Audio32187 activity;
  
  public Audio32187$PlaylistManagerReceiver(Audio32187 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void onReceive(Context context, Intent intent)
  {
    boolean reloadService = false;
    String action = intent.getAction();

    if ("xq55.brisanix.Audio32187.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
    {
      // Decided before the playlist is replaced: the service is reloaded only if it had no
      // playlist or was playing the screen's old one, so a service busy with another playlist
      // keeps it.
      if (activity.audioService != null && (activity.audioService.getPlaylist() == null
          || activity.audioService.getPlaylist().matches(activity.playlist))) {
        reloadService = true;
      }
      // The modes come from the screen's saved settings, not from the incoming playlist, so the
      // user's choice survives a reload.
      RepeatMode repeatMode = activity.getRepeatMode();
      ShuffleMode shuffleMode = activity.getShuffleMode();
      Playlist newPlaylist = intent.getParcelableExtra("xq55.brisanix.PlaylistManager.extra.PLAYLIST");
      if (newPlaylist != null) {
        activity.playlist = newPlaylist;
        activity.playlist.setRepeatMode(repeatMode);
        activity.playlist.setShuffleMode(shuffleMode);
        Audio32187.syncServicePlaylist(activity, activity.playlist);
        activity.bindListAdapter(activity.getListView());
        // Only a loaded result is saved here; expandPlaylist already asks the manager to save
        // after expanding.
        activity.savePlaylist();
        if (reloadService) {
          activity.audioService.setPlaylist(activity.playlist);
          activity.audioService.refresh();
        }
      }
    }
    else if ("xq55.brisanix.Audio32187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
    {
      activity.expandPlaylist();
    }
    else if ("xq55.brisanix.Audio32187.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
    {
      if (activity.audioService != null && (activity.audioService.getPlaylist() == null
          || activity.audioService.getPlaylist().matches(activity.playlist))) {
        reloadService = true;
      }
      RepeatMode repeatMode = activity.getRepeatMode();
      ShuffleMode shuffleMode = activity.getShuffleMode();
      Playlist newPlaylist = intent.getParcelableExtra("xq55.brisanix.PlaylistManager.extra.PLAYLIST");
      if (newPlaylist != null) {
        activity.playlist = newPlaylist;
        activity.playlist.setRepeatMode(repeatMode);
        activity.playlist.setShuffleMode(shuffleMode);
        Audio32187.syncServicePlaylist(activity, activity.playlist);
        activity.bindListAdapter(activity.getListView());
        if (reloadService) {
          activity.audioService.setPlaylist(activity.playlist);
          activity.audioService.refresh();
        }
      }
      // Runs even when no playlist arrived, so the spinner started by expandPlaylist always stops.
      activity.hideRefreshing();
    }
    else if (!"xq55.brisanix.Audio32187.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
        && "xq55.brisanix.Audio32187.PlaylistManager.broadcast.ERROR".equals(action))
    {
      String status = intent.getStringExtra("xq55.brisanix.PlaylistManager.extra.STATUS");
      if (status != null) {
        // valueOf throws IllegalArgumentException for a status name that is not a PlaylistStatus
        // constant; only the ERROR broadcast reaches this branch.
        switch (PlaylistStatus.valueOf(status))
        {
        case ERROR_EXPANDING:
          activity.hideRefreshing();
          break;
        default:
          break;
        }
      }
    }
  }
}
