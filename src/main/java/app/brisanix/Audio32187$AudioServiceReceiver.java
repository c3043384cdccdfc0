/*
 * Updates the playback screen from the audio service's broadcasts, but only while the service
 * plays the screen's own playlist. A state change redraws the list rows. A position change moves
 * the seek bar and the elapsed-time label. An error message replaces the status text. The other
 * subscribed actions are accepted and ignored.
 */
package app.brisanix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Audio32187$AudioServiceReceiver extends BroadcastReceiver
{
  final Audio32187 activity;
  
  public Audio32187$AudioServiceReceiver(Audio32187 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();

    // Broadcasts about a different playlist are dropped, so another screen's playback never moves
    // this seek bar or rewrites this status text.
    if (activity.isPlaylistPlaying())
    {
      if ("xq55.brisanix.broadcast.STATE_CHANGED".equals(action))
      {
        intent.getStringExtra("xq55.brisanix.extra.STATE");
        intent.getIntExtra("xq55.brisanix.extra.PLAYER_TYPE", 0);
        BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("xq55.brisanix.broadcast.POSITION_CHANGED".equals(action))
      {
        // progressBar is cleared in onStop, so position updates are skipped while it is null; the
        // time label is found lazily and cached, as in setCurrentTimeText.
        if (activity.progressBar != null)
        {
          int position = intent.getIntExtra("xq55.brisanix.extra.SEEK_POSITION", 0);
          activity.progressBar.setProgress(position);
          String timeText = TimeFormat.formatTime(position);
          if (activity.currentTimeView == null)
            activity.currentTimeView = (TextView)activity.findViewById(R.id.time_current);
          if (activity.currentTimeView != null)
          {
            activity.currentTimeView.setText(timeText);
          }
        }
      }
      else if ("xq55.brisanix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
      }
      else if ("xq55.brisanix.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("xq55.brisanix.broadcast.ERROR".equals(action))
      {
        String errorMessage = intent.getStringExtra("xq55.brisanix.extra.ERROR_MESSAGE");
        if (errorMessage != null)
          activity.setStatusText(errorMessage);
      }
    }
  }
}
