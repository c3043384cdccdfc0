/*
 * Applies results from the playlist manager service to the activity. A loaded or expanded playlist
 * replaces the activity's list and keeps the stored repeat and shuffle modes. It is then handed to
 * the playback service and shown. A saved list that could not be loaded triggers an expansion.
 * Expansion results and expansion failures both take down the refresh spinner.
 */
package app.brisanix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio32186$PlaylistManagerReceiver extends BroadcastReceiver
    {
        final Audio32186 activity;
        
        public Audio32186$PlaylistManagerReceiver(Audio32186 activity) {
            this.activity = activity;
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
    
        
            if ("xq55.brisanix.Audio32186.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
             // playing is worked out before the list is swapped. It is true when the service has
             // no playlist yet, or when the service is playing a list that matches the old one. It
             // can only be true when audioService is non-null, and the calls on audioService
             // further down rely on that.
             boolean playing = false;
                if (activity.audioService != null) {
                    Playlist existingPlaylist = activity.audioService.getPlaylist();
                    if (existingPlaylist == null) {
                            playing = true;
                    }
                    else {
                        playing = existingPlaylist.matches(activity.playlist);
                    }
                }
             
                // Modes come from the stored repeat preference and from getShuffleMode. They
                // override whatever the loaded file held.
                RepeatMode repeatMode = activity.getRepeatMode();
                ShuffleMode shuffleMode = activity.getShuffleMode();

                Playlist newPlaylist = intent
                        .getParcelableExtra("xq55.brisanix.PlaylistManager.extra.PLAYLIST");
                if (newPlaylist != null) {
                    activity.playlist = newPlaylist;
                    activity.playlist.setRepeatMode(repeatMode);
                    activity.playlist.setShuffleMode(shuffleMode);

                    // activity.playlist already refers to the new list at this point, so
                    // updateServicePlaylist compares the service's list against the new one.
                    activity.updateServicePlaylist(activity.playlist);
                   
                    activity.updateListAdapter(activity.getListView());
                    // A loaded list is written back to the file. The expanded branch below does
                    // not call savePlaylist, because expandPlaylist passes SAVE_AFTER_EXPANDING as
                    // true.
                    activity.savePlaylist();
                    
                    if (playing) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.refresh();
                    }
                }
            }
            else if ("xq55.brisanix.Audio32186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // expandPlaylist also shows the refresh spinner, which the EXPANDED and
                // ERROR_EXPANDING branches take down.
                activity.expandPlaylist();
            }
            else if ("xq55.brisanix.Audio32186.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
             
            	  boolean playing = false;
                  if (activity.audioService != null) {
                      Playlist existingPlaylist = activity.audioService.getPlaylist();
                      if (existingPlaylist == null) {
                              playing = true;
                      }
                      else {
                          playing = existingPlaylist.matches(activity.playlist);
                      }
                  }
           
                RepeatMode repeatMode = activity.getRepeatMode();
                ShuffleMode shuffleMode = activity.getShuffleMode();

                Playlist newPlaylist = intent
                        .getParcelableExtra("xq55.brisanix.PlaylistManager.extra.PLAYLIST");
                if (newPlaylist != null) {
                    activity.playlist = newPlaylist;
                    activity.playlist.setRepeatMode(repeatMode);
                    activity.playlist.setShuffleMode(shuffleMode);

                    activity.updateServicePlaylist(activity.playlist);
                   
                    activity.updateListAdapter(activity.getListView());
                    
                    if (playing) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.refresh();
                    }
                }
                
                // Runs even when the broadcast carried no playlist, so the spinner comes down
                // whether or not a list arrived.
                activity.hideRefreshProgress();
            }
            else if ("xq55.brisanix.Audio32186.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("xq55.brisanix.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only an expansion failure needs the spinner
                    // removed; every other status is ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                           
                            activity.hideRefreshProgress();
                            break;
                       
                        default:
                            break;
                    }
                }
            }
        }
    }
