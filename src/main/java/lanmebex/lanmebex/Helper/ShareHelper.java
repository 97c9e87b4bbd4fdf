/*
 * Draws a view into a PNG in the app cache and hands it to other apps through a FileProvider
 * content Uri and a chooser.
 */
package lanmebex.lanmebex.Helper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;

import lanmebex.lanmebex.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shares a picture of a view with other apps.
 */
public class ShareHelper {

    /**
     * Draws the view into a PNG in the cache and offers it through a chooser, on a content Uri
     * that the chosen app may read.
     */
    public static void takeScreenshot(Activity activity, View view) {
        // The view must already be laid out, because createBitmap throws for a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));

        File directory = new File(activity.getCacheDir(), "images");
        // The result is ignored: an existing folder is fine, and a folder that could not be made
        // shows up as an IOException when the file is opened.
        directory.mkdirs();
        // The name is fixed, so each share overwrites the previous picture.
        File file = new File(directory, "screenshot.png");
        // try-with-resources closes the file before the Uri is handed out; if the write fails, no
        // chooser opens.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.d("ShareHelper", "Screenshot not written: " + e);
            return;
        }

        // getUriForFile throws if no provider with this authority covers the cache images folder.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/png");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        // Without this grant, the chosen app could not open the content Uri.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(share, activity.getString(R.string.share_title)));
    }
}
