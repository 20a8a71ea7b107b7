/*
 * Shows an icon image from the app's assets folder, either loaded as a bitmap through Glide or
 * handed in directly. Outside the enabledByDefault mode it also sets padding, a tint from
 * IconColorRepository and an oval background for each path, and listens on the local broadcast
 * manager for color updates. A matching broadcast only marks the view pending and invalidates it;
 * the next onDraw reloads the icon, which reapplies the colors. The receiver is dropped when the
 * view leaves the window.
 */
package com.jaldavel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import unnamed.AppUtils;
import unnamed.ColorScheme;
import unnamed.IconColorRepository;

/**
 * ImageView that shows an icon from assets and
 * reloads it when an icon color update is broadcast for its path.
 */

public class IconImageView extends AppCompatImageView {

    /**
     * Set by the receiver and cleared in onDraw once a reload has started, so several broadcasts
     * before one draw cause a single reload.
     */
    private boolean colorUpdatePending = false;

    /**
     * Asset-relative path of the current icon; the receiver compares broadcast paths against it,
     * and onDraw reloads from it.
     */
    private String iconPath;

    private final BroadcastReceiver iconColorReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts naming other paths, or carrying no path extra, are ignored, so every icon
            // view can share the same action.
            if ("ACTION_UPDATE_ICON_COLOR".equals(intent.getAction())) {
                String path = intent.getStringExtra("EXTRA_ICON_PATH");
                if (path != null && path.equals(iconPath)) {
                    colorUpdatePending = true;
                    // A hidden view is not invalidated; the flag waits until the view is drawn
                    // again.
                    if (isShown()) {
                        invalidate();
                    }
                }
            }
        }
    };

    public IconImageView(Context context) {
        super(context);
    }

    public IconImageView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public IconImageView(Context context, AttributeSet set, int defStyle) {
        super(context, set, defStyle);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (colorUpdatePending) {
            // With no path there is nothing to reload, so the flag stays set for a later draw.
            if (iconPath != null) {
                setIcon(iconPath);
                colorUpdatePending = false;
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(iconColorReceiver);
        super.onDetachedFromWindow();
    }

    public void setIcon(@Nullable String path) {
        setIcon(path, false);
    }

    public void setIcon(@Nullable String path, boolean showUnknonIfEmpty) {

        // Only with this flag does a null or blank path fall back to the unknown icon; otherwise a
        // null path is stored and loaded as it is.
        if (showUnknonIfEmpty) {
            if (path == null || path.trim().isEmpty()) {
                iconPath = "category_icon/unknown.png";
            } else {
                iconPath = path;
            }
        } else {
            iconPath = path;
        }

        // In this mode the icon is loaded without the listener, so no tint, padding or background
        // is applied and no receiver is registered.
        if (AppUtils.enabledByDefault) {
            Glide.with(getContext())
                    .load(Uri.parse("file:///android_asset/" + iconPath))
                    .asBitmap().into(this);
        } else {
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(iconColorReceiver, new IntentFilter("ACTION_UPDATE_ICON_COLOR"));
            Glide.with(getContext()).load(Uri.parse("file:///android_asset/" + iconPath)).asBitmap().listener(new RequestListener<Uri, Bitmap>() {
                @Override
                public boolean onException(Exception e, Uri model, Target<Bitmap> target, boolean isFirstResource) {
                    return onIconLoadFailed(e, model, target, isFirstResource);
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Uri model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    return onIconLoaded(resource, model, target, isFromMemoryCache, isFirstResource);
                }

                public boolean onIconLoaded(Bitmap bitmap, Uri uri, Target<Bitmap> target, boolean b, boolean b1) {

                    // Case-insensitive marker: a path such as category_icon/zzz_add.png contains
                    // ZZZ after upper-casing, so it gets no padding, tint or background.
                    if (iconPath.toUpperCase().contains("ZZZ")) {
                        //no background
                        setPadding(0, 0, 0, 0);
                        setColorFilter(null);
                        setBackgroundDrawable(null);
                    } else {
                        //add background

                        applyPadding(resolveIconStyle(iconPath));
                        setColorFilter(resolveTintColor(iconPath));

                        setBackgroundDrawable(buildBackground(iconPath));
                    }
                    // Returning false lets Glide go on and put the bitmap into this view.
                    return false;
                }

                public boolean onIconLoadFailed(Exception e, Uri uri, Target<Bitmap> target, boolean b) {
                    // Failures are also passed back to Glide unhandled.
                    return false;
                }
            }).into(this);
        }
    }


    public void setPaidVersionIcon(String iconPath, Bitmap iconBitmap) {
        // Cancels any pending Glide load into this view so it cannot overwrite the bitmap set
        // below.
        Glide.clear(this);
        this.iconPath = iconPath;

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(iconColorReceiver, new IntentFilter("ACTION_UPDATE_ICON_COLOR"));

        // A missing path or bitmap is treated like the ZZZ marker: the bitmap, possibly null, is
        // shown bare.
        if (iconPath == null || iconBitmap == null || iconPath.toUpperCase().contains("ZZZ")) {
            //no background
            setPadding(0, 0, 0, 0);
            setImageBitmap(iconBitmap);
            setColorFilter(null);
            setBackgroundDrawable(null);
        } else {
            //add background
            applyPadding(resolveIconStyle(this.iconPath));
            setImageBitmap(iconBitmap);
            setColorFilter(resolveTintColor(iconPath));

            setBackgroundDrawable(buildBackground(iconPath));
        }
    }

    /*
     *Build background from current color scheme.
     */
    private GradientDrawable buildBackground(String path) {
        GradientDrawable bgShape = new GradientDrawable();
        bgShape.setShape(GradientDrawable.OVAL);
        // The oval is filled with the same background color that applyPadding receives.
        bgShape.setColor(resolveIconStyle(path));
        return bgShape;
    }

    private int resolveTintColor(final String path) {
        final ColorScheme colorScheme = ColorScheme.get();
        return IconColorRepository.from(getContext()).tintColor(path, colorScheme.defaultColor());
    }

    private int resolveIconStyle(final String path) {
        final ColorScheme colorScheme = ColorScheme.get();
        return IconColorRepository.from(getContext()).backgroundColor(path, colorScheme.defaultColor());
    }

    /**
     * Takes the background color: 0 gives 3dp of padding on each side and any other color gives
     * 8dp, converted to pixels for the current display.
     */
    private void applyPadding(int bgColor) {

        int bgPadding;
        if (bgColor == 0) {
            bgPadding = (int) AppUtils.dpToPx(3.0F, getContext());
        } else {
            bgPadding = (int) AppUtils.dpToPx(8.0F, getContext());
        }
        setPadding(bgPadding, bgPadding, bgPadding, bgPadding);
    }


    private Integer selectedColor = null;

    public Integer getSelectedColor() {
        return selectedColor;
    }

    private Integer selectedBgColor = null;

    public Integer getSelectedBgColor() {
        return selectedBgColor;
    }
}
