/*
 * Updates the playlist screen from audio service broadcasts, but only while the service is playing
 * the activity's own playlist, so broadcasts about another playlist leave the screen untouched.
 * State changes redraw the list rows, position changes move the seek bar and the time text, and
 * errors replace the track title. Audio32189 registers it in onStart and unregisters it in onStop.
 */
package app.brisanix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Audio32189$AudioServiceReceiver
   extends BroadcastReceiver
{
   final Audio32189 activity;

   public Audio32189$AudioServiceReceiver(Audio32189 activity)
   {
      this.activity = activity;
   }

   @Override
   public void onReceive(Context context,
                         Intent intent)
   {
      String action = intent.getAction();

      if (activity.isPlayingPlaylist())
      {
         // Only these three actions are handled; any other registered action falls through with no
         // effect.
         if ("xq55.brisanix.broadcast.STATE_CHANGED".equals(action))
         {
            intent.getStringExtra("xq55.brisanix.extra.STATE");
            intent.getIntExtra("xq55.brisanix.extra.PLAYER_TYPE", 0);

            BaseAdapter listAdapter = (BaseAdapter)activity.getListAdapter();
            if (listAdapter != null)
            {
               listAdapter.notifyDataSetChanged();
            }
         }
         else if ("xq55.brisanix.broadcast.POSITION_CHANGED".equals(action))
         {
            // The activity nulls the seek bar in onStop, and with no seek bar the time text is
            // left alone too.
            if (activity.seekBar != null)
            {
               // Get the new position
               int position = intent.getIntExtra("xq55.brisanix.extra.SEEK_POSITION", 0);

               // Set the progress bar
               activity.seekBar.setProgress(position);

               // Get the string representation of the time
               String timeCurrentText = TimeFormat.formatTime(position);

               // Set the time text
               if (activity.timeCurrentView == null)
               {
                  // Looked up lazily and cached on the activity, so later broadcasts reuse the
                  // view.
                  activity.timeCurrentView = (TextView)activity.findViewById(R.id.time_current);
               }
               if (activity.timeCurrentView != null)
               {
                  activity.timeCurrentView.setText(timeCurrentText);
               }
            }
         }
         else if ("xq55.brisanix.broadcast.ERROR".equals(action))
         {
            // Show the error message in place of the track title
            String errorMessage = intent.getStringExtra("xq55.brisanix.extra.ERROR_MESSAGE");
            // A broadcast without a message leaves the current title as it was.
            if (errorMessage != null)
            {
               activity.setTrackTitle(errorMessage);
            }
         }
      }
   }
}
