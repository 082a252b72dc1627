/*
 * Builds, updates and removes on-screen overlays described by intents, and shows or hides them as
 * the screen and keyguard change state. handleIntent reads a CREATE request and either builds a
 * new OverlayView through showOverlay or reconfigures an existing one through updateOverlay,
 * choosing between image, text and plain-color content. Live overlays are kept in a map keyed by
 * task name, which ScreenStateReceiver walks to show or hide them. start() must run before
 * handleIntent, because it sets the keyguard manager and root helper that both overlay paths use.
 */
package com.zenrotro.touchtask.services;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import lib.shared.plugin.permission.PermissionHelper;

import com.zenrotro.flipper.ImageSources;
import com.zenrotro.flipper.RootHelper;
import com.zenrotro.touchtask.R;
import com.zenrotro.touchtask.core.NotificationChannels;
import com.zenrotro.touchtask.ui.overlay.OverlayView;

import java.util.HashMap;
import java.util.Map;

import androidx.documentfile.provider.DocumentFile;

public class OverlayManager extends ContextWrapper
{
    /**
     * Null until start() runs; it is read to decide whether an overlay may appear right away.
     */
    private KeyguardManager keyguardManager;
    /**
     * Keyed by the NAME extra, so a second CREATE with the same name updates the existing view
     * instead of adding one.
     */
    private Map<String, OverlayView> overlays;
    private ScreenStateReceiver screenReceiver;
    private RootHelper flipperHelper;

    public OverlayManager(Context baseContext)
    {
        super(baseContext);

        overlays = new HashMap<>();
    }

    /**
     * When taskVersion is below 40, or the scheme is content or android.resource, the image string
     * is shown as an image URI. Otherwise the string itself is shown as text. For example,
     * taskVersion 97 with "Hello" parses to a URI with no scheme, so it takes the text branch. An
     * empty image with a valid background yields a plain color box, and anything else builds
     * nothing.
     */
    private void showOverlay(String image, String name, Point coord, int width, int height,
                             boolean showOverKeyguard, String textColor, String backgroundColor, int taskVersion)
    {
        // Without the overlay permission no view is built; the user is sent a notification that
        // leads to the settings screen.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this))
        {
            showPermissionNotification(this);
            return;
        }

        OverlayView overlay = null;
        boolean useRoot;

        if(!TextUtils.isEmpty(image))
        {
            Uri uri = Uri.parse(image);
            useRoot = flipperHelper.resolveRoot(this, uri);
            DocumentFile file = ImageSources.resolve(this, image, useRoot);

            if(taskVersion < 40 || "content".equals(uri.getScheme()) || "android.resource".equals(uri.getScheme()))
            {
                // Image sources need storage read permission; when the check fails the method
                // returns and nothing is stored in the map.
                if(!PermissionHelper.checkOrNotify(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        R.string.read_storage_notification))
                    return;

                // A content URI is swapped for the URI of the resolved DocumentFile, and an
                // unreadable or unresolved file drops the request.
                if("content".equals(uri.getScheme()))
                {
                    if(file != null && file.canRead())
                        uri = file.getUri();
                    else
                        return;
                }

                OverlayView.Builder builder = new OverlayView.Builder(this, this);

                builder.setSize(width, height);
                builder.setPosition(coord);
                builder.setImage(uri);
                builder.setTaskId(name);

                overlay = builder.build();
            }
            else
            {
                OverlayView.Builder builder = new OverlayView.Builder(this, this);

                builder.setSize(width, height);
                builder.setPosition(coord);
                builder.setText(image);
                builder.setTaskId(name);

                // Only "#" followed by exactly eight hex digits is accepted, so "#FFFFFF" (six
                // digits) falls back to white text.
                if(textColor != null && textColor.matches("^#[a-fA-F0-9]{8}$"))
                    builder.setTextColor(parseColor(textColor.substring(1)));
                else
                    builder.setTextColor(Color.WHITE);

                if(backgroundColor != null && backgroundColor.matches("^#[a-fA-F0-9]{8}$"))
                    builder.setBackgroundColor(parseColor(backgroundColor.substring(1)));
                else
                    builder.setBackgroundColor(Color.BLACK);

                overlay = builder.build();
            }
        }
        else // no text or image: a background color alone is required
        {
            if(backgroundColor != null && backgroundColor.matches("^#[a-fA-F0-9]{8}$"))
            {
                OverlayView.Builder builder = new OverlayView.Builder(this, this);

                builder.setSize(width, height);
                builder.setPosition(coord);
                builder.setBackgroundColor(parseColor(backgroundColor.substring(1)));
                builder.setTaskId(name);

                overlay = builder.build();
            }
        }

        if(overlay != null)
        {
            overlay.setShowOverKeyguard(showOverKeyguard);
            overlays.put(name, overlay);

            // An overlay that is not allowed over the keyguard and arrives while the device is
            // locked stays hidden in the map until ScreenStateReceiver shows it on unlock.
            if(overlay.isShowOverKeyguard() || (!overlay.isShowOverKeyguard() && !keyguardManager.isKeyguardLocked()))
                overlay.show();
        }
    }

    /**
     * The leading "#" is removed by callers. Long.parseLong is used because eight hex digits such
     * as FF00FF00 exceed the int range.
     */
    private int parseColor(String colorString)
    {
        // aarrggbb
        long color = Long.parseLong(colorString, 16);

        if(colorString.length() == 6) // no alpha
            color |= 0x00000000ff000000;

        return normalizeColor(color);
    }

    /**
     * Forces a minimum alpha so a color can never be fully or nearly invisible. For example,
     * 0x10FF0000 has alpha 0x10, which is below 0x22, so it becomes 0x22FF0000. 0x80FF0000 is
     * returned unchanged.
     */
    public static int normalizeColor(long color)
    {
        long alpha = (color >>> 24);

        if(alpha < 0x22)
            alpha = 0x22;

        return (int) (alpha << 24 | (color & 0x00FFFFFF));
    }

    /**
     * Tapping the notification opens the system overlay-permission screen for this package, and
     * the notification clears itself. The channel is created before the builder uses its id. The
     * fixed id 6 makes repeated calls replace one notification instead of stacking.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void showPermissionNotification(Context context)
    {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationChannels.ChannelSpec spec = NotificationChannels.ChannelSpec.PERM_CHANNEL;
        NotificationChannels.createChannel(context, spec);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, spec.getId());

        builder.setAutoCancel(true);
        builder.setColor(Color.RED);
        builder.setSmallIcon(R.drawable.ic_error);
        builder.setContentIntent(pending);
        builder.setContentTitle(context.getString(R.string.permission_error));
        builder.setContentText(context.getString(R.string.tap_here));

        if(notificationManager != null)
            notificationManager.notify(6, builder.build());
    }

    /**
     * Reconfigures a live view in place, using the same image-versus-text split as showOverlay
     * with the test written in inverted form. The keyguard flag is set first, so it changes even
     * when the method later returns early on denied permission, an unreadable file, or an empty
     * image without a valid background.
     */
    private void updateOverlay(OverlayView overlay, String image, Point coord, int width, int height,
                               boolean showOverKeyguard, String textColor, String backgroundColor, int taskVersion)
    {
        overlay.setShowOverKeyguard(showOverKeyguard);

        if(!TextUtils.isEmpty(image))
        {
            Uri uri = Uri.parse(image);
            boolean useRoot = flipperHelper.resolveRoot(this, uri);
            DocumentFile file = ImageSources.resolve(this, image, useRoot);

            if(taskVersion >= 40 && !"android.resource".equals(uri.getScheme()) && !"content".equals(uri.getScheme()))
            {
                int textColorValue;
                int backgroundColorValue;

                if(textColor != null && textColor.matches("^#[a-fA-F0-9]{8}$"))
                    textColorValue = parseColor(textColor.substring(1));
                else
                    textColorValue = Color.WHITE;

                if(backgroundColor != null && backgroundColor.matches("^#[a-fA-F0-9]{8}$"))
                    backgroundColorValue = parseColor(backgroundColor.substring(1));
                else
                    backgroundColorValue = Color.BLACK;

                // In the text branch, the image string itself is passed as the text.
                overlay.showText(width, height, coord, image, textColorValue, backgroundColorValue);
            }
            else
            {
                if(!PermissionHelper.checkOrNotify(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        R.string.read_storage_notification))
                    return;
                if("content".equals(uri.getScheme()))
                {
                    if(file != null && file.canRead())
                        uri = file.getUri();
                    else
                        return;
                }

                overlay.showImage(width, height, coord, uri);
            }
        }
        else // no text or image: a background color alone is required
        {
            if(backgroundColor != null && backgroundColor.matches("^#[a-fA-F0-9]{8}$"))
                overlay.showText(width, height, coord, null, Color.TRANSPARENT, parseColor(backgroundColor.substring(1)));
            else
                return;
        }

        // shown over keyguard or all time visible
        if(overlay.isShowOverKeyguard() && !overlay.isShowing())
            overlay.show();
        else if(!overlay.isShowOverKeyguard() && overlay.isShowing() && keyguardManager.isKeyguardLocked())
            overlay.hide();
    }

    /**
     * On unlock, every hidden overlay is shown. On screen-on without a locked keyguard, hidden
     * non-keyguard overlays are shown. On screen-off, every overlay not allowed over the keyguard
     * is hidden, so only keyguard overlays stay visible on the lock screen.
     */
    private class ScreenStateReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(Intent.ACTION_USER_PRESENT.equals(intent.getAction()))
            {
                for(Map.Entry<String, OverlayView> entry : overlays.entrySet())
                    if(!entry.getValue().isShowing())
                        entry.getValue().show();
            }
            else if(Intent.ACTION_SCREEN_ON.equals(intent.getAction()))
            {
                if(!keyguardManager.isKeyguardLocked())
                {
                    for(Map.Entry<String, OverlayView> entry : overlays.entrySet())
                        if(!entry.getValue().isShowing() && !entry.getValue().isShowOverKeyguard())
                            entry.getValue().show();
                }
            }
            else if(Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
            {
                for(Map.Entry<String, OverlayView> entry : overlays.entrySet())
                    if(!entry.getValue().isShowOverKeyguard())
                        entry.getValue().hide();
            }
        }
    }

    /**
     * Registers for unlock, screen-on and screen-off broadcasts. It also creates the services that
     * handleIntent's overlay paths dereference.
     */
    public void start()
    {
        screenReceiver = new ScreenStateReceiver();

        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_USER_PRESENT);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenReceiver, screenFilter);

        keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        flipperHelper = new RootHelper(this);
    }

    /**
     * Hides and forgets every overlay before unregistering. Unregistering a receiver that was
     * never registered throws, and that is ignored here.
     */
    public void stop()
    {
        for(Map.Entry<String, OverlayView> entry : overlays.entrySet())
            entry.getValue().hide();
        overlays.clear();

        try
        {
            unregisterReceiver(screenReceiver);
        }
        catch (Exception e)
        {
        }
    }

    public void handleIntent(Intent intent)
    {
        if("com.zenrotro.touchtask.action.CREATE".equals(intent.getAction()))
        {
            String name = intent.getStringExtra("com.zenrotro.touchtask.extra.NAME");
            Point coord = intent.getParcelableExtra("com.zenrotro.touchtask.extra.COORD");
            // Width and height default to -1 when absent. A missing version defaults to 97, which
            // sends plain strings down the text path.
            int height = intent.getIntExtra("com.zenrotro.touchtask.extra.HEIGHT", -1);
            int width = intent.getIntExtra("com.zenrotro.touchtask.extra.WIDTH", -1);
            String image = intent.getStringExtra("com.zenrotro.touchtask.extra.IMAGE");
            boolean showOverKeyguard = intent.getBooleanExtra("com.zenrotro.touchtask.extra.KEYGUARD", false);
            String backgroundColor = intent.getStringExtra("com.zenrotro.touchtask.extra.BCK_COLOR");
            String textColor = intent.getStringExtra("com.zenrotro.touchtask.extra.TEXT_COLOR");
            int taskVersion = intent.getIntExtra("com.zenrotro.touchtask.extra.VERS", 97);

            // The name is the map key; a request without one is ignored.
            if(name == null)
            {
                return;
            }

            OverlayView overlay = overlays.get(name);
            // Any exception raised while building or updating is caught and dropped, so one bad
            // request does not propagate to the caller.
            try
            {
                if(overlay != null)
                    updateOverlay(overlay, image, coord, width, height, showOverKeyguard, textColor,
                            backgroundColor, taskVersion);
                else
                    showOverlay(image, name, coord, width, height, showOverKeyguard, textColor,
                            backgroundColor, taskVersion);
            }
            catch (Exception e)
            {
            }
        }
        else if("com.zenrotro.touchtask.action.DELETE".equals(intent.getAction()))
        {
            String id = intent.getStringExtra("com.zenrotro.touchtask.extra.NAME");

            if(id != null)
            {
                // The view is removed from the map before hiding, so the receiver can no longer
                // show it again.
                OverlayView view = overlays.get(id);

                if(view != null)
                {
                    overlays.remove(id);
                    view.hide();
                }
            }
        }
        else if("com.zenrotro.touchtask.action.DELETE_ALL".equals(intent.getAction()))
        {
            for(Map.Entry<String, OverlayView> entry : overlays.entrySet())
                entry.getValue().hide();
            overlays.clear();
        }
    }

    /**
     * Only drops the map entry and does not hide the view, so a view removed this way stays on
     * screen until something else hides it.
     */
    public void removeOverlay(String name)
    {
        overlays.remove(name);
    }
}
