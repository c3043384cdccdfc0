/*
 * Builds the app's About dialog. It inflates the about_dialog layout in a context themed with the
 * AboutDialog style and fills in the version line and a clickable developer link. It shows the
 * separator and hides the Andromo message, logo, banner and analytics notice, then wraps the
 * layout in an AlertDialog. getVersionName supplies the version text. Every view lookup is
 * null-checked, so a layout that lacks any of these ids still yields a dialog.
 */
package app.brisanix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

/**
 * Helper class for Andromo About dialog.
 */
final class AboutDialogHelper {

   /**
    * Returns the dialog created but not shown, so the caller must show it.
    */
   static AlertDialog createAboutDialog(Context context) {
      final String title = String.format("About %s", context.getString(R.string.app_name));

      // The builder at the end also uses themedContext, so the dialog frame and its content share
      // the AboutDialog style.
      Context themedContext = new ContextThemeWrapper(context, R.style.AboutDialog);
      // No parent is given because the view is attached later through setView.
      View aboutLayout = View.inflate(themedContext, R.layout.about_dialog, null);

      // Set app version and link text
      TextView textView = (TextView) aboutLayout.findViewById(R.id.app_version);
      // The version name is a format argument of about_dialog_app_version, and the result is
      // parsed as HTML. If the package lookup fails, the argument is an empty string.
      if (textView != null)
         textView.setText(Html.fromHtml(context.getString(R.string.about_dialog_app_version, getVersionName(context))));

      textView = (TextView) aboutLayout.findViewById(R.id.app_developer);
      if (textView != null) {
         // Turn HTML link back to clickable link
         textView.setMovementMethod(LinkMovementMethod.getInstance());
         // fromHtml turns the anchor into a link span, and only the movement method set above
         // makes that span respond to taps.
         textView.setText(Html.fromHtml(context.getString(R.string.about_dialog_developed_by_as_link)));
         // The row is forced visible, whatever visibility the layout gives it.
         textView.setVisibility(View.VISIBLE);
      }

      // Show the separator; hide the Andromo message, logo, banner and analytics notice
      View view = aboutLayout.findViewById(R.id.about_separator);
      if (view != null) view.setVisibility(View.VISIBLE);
      view = aboutLayout.findViewById(R.id.about_andromo);
      if (view != null) view.setVisibility(View.GONE);
      view = aboutLayout.findViewById(R.id.andromo_logo);
      if (view != null) view.setVisibility(View.GONE);
      view = aboutLayout.findViewById(R.id.andromo_banner);
      if (view != null) view.setVisibility(View.GONE);
      view = aboutLayout.findViewById(R.id.analytics_notice);
      if (view != null) view.setVisibility(View.GONE);

      // The OK button has a null listener, so tapping it only dismisses the dialog.
      return new AlertDialog.Builder(themedContext).setTitle(title).setView(aboutLayout)
        .setPositiveButton(android.R.string.ok, null)
        .setIcon(R.drawable.ic_launcher_icon).create();
   }

   /**
    * Reads this package's own PackageInfo and returns its versionName. On NameNotFoundException it
    * falls through to return an empty string.
    */
   private static String getVersionName(Context context) {
      try {
         PackageManager pm = context.getPackageManager();
         PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
         return pi.versionName;
      } catch (PackageManager.NameNotFoundException ignored) {
      }

      return "";
   }
}
