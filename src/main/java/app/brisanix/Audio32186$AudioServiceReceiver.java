/*
 * Passes playback-service broadcasts to the activity it was built with. State changes repaint the
 * track list, position updates move the progress bar and the time label, and errors become status
 * text. Nothing happens unless the activity's playlist matches the one the service is playing, so
 * broadcasts about another list never touch this screen.
 */
package app.brisanix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Audio32186$AudioServiceReceiver extends BroadcastReceiver
    {
        final Audio32186 activity;
        
        public Audio32186$AudioServiceReceiver(Audio32186 activity) {
            this.activity = activity;
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

                           if (activity.isPlayingPlaylist()) {
                   
                        if ("xq55.brisanix.broadcast.STATE_CHANGED".equals(action)) {
                            String newState = intent.getStringExtra("xq55.brisanix.extra.STATE");
                            int playerType = intent.getIntExtra("xq55.brisanix.extra.PLAYER_TYPE", 
                                                                0);
                                                
                         
                // Repainting makes every row redraw from the current playlist and service state,
                // so the playing row's look follows the new state.
                BaseAdapter adapter = 
                    (BaseAdapter)activity.getListAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                           
                        } else if ("xq55.brisanix.broadcast.POSITION_CHANGED".equals(action)) {
                   
                            // When progressBar is null the whole update is skipped, the time label
                            // included. The time view is looked up once and cached in the activity
                            // field that setCurrentTimeText also uses.
                            if (activity.progressBar != null) {
                                int position = intent.getIntExtra("xq55.brisanix.extra.SEEK_POSITION", 0);
                                activity.progressBar.setProgress(position);
                             
                                if (activity.timeCurrentView == null)
                                	activity.timeCurrentView = (TextView)activity.findViewById(R.id.time_current);
                                if (activity.timeCurrentView != null)
                                	activity.timeCurrentView.setText(TimeFormat.formatTime(position));
                            }
                          
                            
                        } else if ("xq55.brisanix.broadcast.ERROR".equals(action)) {         
                            String errorMessage = 
                                intent.getStringExtra("xq55.brisanix.extra.ERROR_MESSAGE");
                           // An error broadcast without a message leaves the status text as it
                           // was.
                           if (errorMessage != null)
                    activity.setStatusText(errorMessage);
                        }
                   
                }
       
        }
    }
