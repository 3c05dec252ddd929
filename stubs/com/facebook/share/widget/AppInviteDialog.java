// Stand-in for the Facebook SDK's AppInviteDialog (com.facebook.share.widget), which is not served here:
// the invite is handed to the web, as the Facebook dialog falls back to when no Facebook app is there,
// by opening the invite's app link.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {

    public static boolean canShow() {
        return true;
    }

    public static void show(Activity activity, AppInviteContent content) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(content.getApplinkUrl()));
        intent.putExtra("preview_image_url", content.getPreviewImageUrl());
        activity.startActivity(intent);
    }
}
