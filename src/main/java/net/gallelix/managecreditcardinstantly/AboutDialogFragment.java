/*
 * Builds the about dialog. It inflates dialog_about, fills the version line from the installed
 * package info and makes the privacy policy text clickable, all inside an AlertDialog with an OK
 * button.
 */
package net.gallelix.managecreditcardinstantly;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

/**
 * Declares the app about page dialog.
 */
public class AboutDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity context = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View content = getActivity().getLayoutInflater().inflate(
                R.layout.dialog_about, null);
        // If the package lookup throws NameNotFoundException the exception is swallowed and the
        // version view keeps its layout state. The view is made visible only when both the info
        // and the view exist.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            TextView appVersion = content.findViewById(R.id.app_version);
            if (info != null && appVersion != null) {
                appVersion.setVisibility(View.VISIBLE);
                appVersion.setText(String.format(getString(R.string.label_version), info.versionName));
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        TextView textPrivacyPolicy = content.findViewById(R.id.text_privacy_policy);
        // LinkMovementMethod makes the links in the HTML string respond to taps; without it they
        // would render but not react.
        textPrivacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());
        textPrivacyPolicy.setText(Html.fromHtml(getString(R.string.label_view_privacy_policy)));
        builder.setView(content)
                .setTitle(R.string.title_activity_about)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        return builder.create();
    }

}
