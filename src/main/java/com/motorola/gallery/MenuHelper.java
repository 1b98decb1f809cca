package com.motorola.gallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The per-item context menu entries shared by the gallery screens, the delete confirmation and the
 * orientation setting.
 */
public class MenuHelper {
    // Item ids the screens look up: ImageGallery rewires delete and hides edit and set-as,
    // GlobalConfig disables rotate for WBMP.
    static final int MENU_IMAGE_SET = 14;
    static final int MENU_IMAGE_DELETE = 22;
    static final int MENU_IMAGE_EDIT = 28;
    static final int MENU_IMAGE_ROTATE = 31;
    static final int MENU_IMAGE_DETAILS = 33;

    // Bits of the inclusions argument; -1 includes every entry.
    static final int INCLUDE_DETAILS = 1;
    static final int INCLUDE_ROTATE = 2;
    static final int INCLUDE_SET = 4;
    static final int INCLUDE_EDIT = 8;
    static final int INCLUDE_DELETE = 16;

    static final String PREF_ORIENTATION = "pref_gallery_orientation_key";

    public interface MenuItemsResult {
        void gettingReadyToOpen(Menu menu, ImageManager.IImage image);
    }

    public interface MenuInvoker {
        void run(MenuCallback cb);
    }

    public interface MenuCallback {
        void run(Uri uri, ImageManager.IImage image);
    }

    /**
     * Adds the entries for one picture or video. Each entry acts through onInvoke, which hands it
     * the current item.
     */
    static MenuItemsResult addImageMenuItems(Menu menu, int inclusions, final boolean isImage,
            final Activity activity, final Handler handler, final Runnable onDelete,
            final MenuInvoker onInvoke) {
        if ((inclusions & INCLUDE_DETAILS) != 0) {
            addStart(menu, MENU_IMAGE_DETAILS, R.string.menu_details, activity, ShowDetail.class,
                    onInvoke);
        }
        if (isImage && (inclusions & INCLUDE_ROTATE) != 0) {
            addStart(menu, MENU_IMAGE_ROTATE, R.string.menu_rotate, activity, RotateImage.class,
                    onInvoke);
        }
        if ((inclusions & INCLUDE_SET) != 0) {
            menu.add(0, MENU_IMAGE_SET, 0, R.string.menu_set_as).setOnMenuItemClickListener(
                    new MenuItem.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            onInvoke.run(new MenuCallback() {
                                public void run(Uri uri, ImageManager.IImage image) {
                                    if (image == null) {
                                        return;
                                    }
                                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                                    intent.setDataAndType(uri, image.getMimeType());
                                    intent.putExtra("mimeType", image.getMimeType());
                                    activity.startActivity(Intent.createChooser(intent,
                                            activity.getText(R.string.menu_set_as)));
                                }
                            });
                            return true;
                        }
                    });
        }
        if ((inclusions & INCLUDE_EDIT) != 0) {
            addStart(menu, MENU_IMAGE_EDIT, R.string.menu_edit, activity, CropImage.class,
                    onInvoke);
        }
        if ((inclusions & INCLUDE_DELETE) != 0) {
            menu.add(0, MENU_IMAGE_DELETE, 0, R.string.menu_delete).setOnMenuItemClickListener(
                    new MenuItem.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            deleteImageImpl(activity, onDelete, isImage);
                            return true;
                        }
                    });
        }

        return new MenuItemsResult() {
            public void gettingReadyToOpen(Menu menu, ImageManager.IImage image) {
                // Without an item no entry can act.
                boolean enable = image != null;
                for (int id : new int[] {MENU_IMAGE_DETAILS, MENU_IMAGE_ROTATE, MENU_IMAGE_SET,
                        MENU_IMAGE_EDIT, MENU_IMAGE_DELETE}) {
                    MenuItem item = menu.findItem(id);
                    if (item != null) {
                        item.setEnabled(enable);
                    }
                }
            }
        };
    }

    /** Adds an entry that opens one of the gallery's screens on the current item's URI. */
    private static void addStart(Menu menu, int id, int title, final Activity activity,
            final Class<?> screen, final MenuInvoker onInvoke) {
        menu.add(0, id, 0, title).setOnMenuItemClickListener(
                new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        onInvoke.run(new MenuCallback() {
                            public void run(Uri uri, ImageManager.IImage image) {
                                if (uri != null) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    intent.setClass(activity, screen);
                                    activity.startActivity(intent);
                                }
                            }
                        });
                        return true;
                    }
                });
    }

    /**
     * Asks for confirmation, in the words of a photo or a video, then runs onDelete on a thread of
     * its own.
     */
    static void deleteImageImpl(Activity activity, final Runnable onDelete, boolean isPhoto) {
        new AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.confirm_delete)
                .setMessage(isPhoto ? R.string.delete_photo : R.string.delete_video)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (onDelete != null) {
                            new Thread(onDelete).start();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create().show();
    }

    /**
     * Applies the orientation setting: "portrait" or "landscape" locks the screen, anything else
     * follows the sensor.
     */
    static void requestOrientation(Activity activity, SharedPreferences prefs) {
        String value = prefs.getString(PREF_ORIENTATION, "auto");
        if ("portrait".equals(value)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if ("landscape".equals(value)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }
}
