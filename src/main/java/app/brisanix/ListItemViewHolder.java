package app.brisanix;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds references to one list row's icon and its two text views.
 */
final class ListItemViewHolder {
    ImageView icon;
    TextView primaryText;
    TextView secondaryText;
}
