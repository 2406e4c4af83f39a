/*
 * An abstract activity that drives a full-screen controller for media playing through a remote
 * session. onCreate reads the theme into drawable ids, colours and a four-slot button setup, then
 * binds the artwork, seek, position, loading and button views to uiController and finds the
 * ad-break views. onResume attaches listeners to the sessionManager and refreshes the device name
 * and UI, and onPause detaches them. updateUi uses mediaStatus.K3() to switch between the normal
 * view and the ad view, then calls updateAdCountdown, which runs a 500 ms Timer and shows either
 * the countdown or the skip view. The static access methods give outside code a way to reach the
 * fields and the update methods.
 */
package com.google.android.gms.cast.framework.media.widget;

import android.annotation.TargetApi;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.R;
import com.google.android.gms.cast.framework.media.internal.w;
import com.google.android.gms.cast.y;
import com.google.android.gms.common.util.d0;
import com.google.android.gms.internal.cast.ch;
import com.google.android.gms.internal.cast.w1;
import com.google.android.gms.internal.cast.x1;
import com.google.android.gms.internal.cast.y1;
import com.google.android.gms.internal.cast.z1;
import com.google.android.gms.internal.cast.za;

import java.util.Timer;

public abstract class ExpandedControllerActivity extends androidx.appcompat.app.AppCompatActivity implements ControlButtonsContainer {
    /**
     * Created once with this activity. onResume passes it to sessionManager.b and onPause passes
     * it to sessionManager.g, with the same session class, so each resume is matched by a pause.
     */
    @d0
    public final com.google.android.gms.cast.framework.q sessionListener = new SessionListener(this);
    /**
     * Passed to uiController.n0 in onCreate. onDestroy replaces it with null before
     * uiController.P() runs.
     */
    @d0
    public final com.google.android.gms.cast.framework.media.l.b mediaListener = new MediaClientListener(this);
    /**
     * Set at the start of onCreate. onPause and onResume do nothing while it is null.
     */
    public com.google.android.gms.cast.framework.p sessionManager;
    /**
     * Non-null only from an onResume that found a session with e() or f() true, until the next
     * onPause. That onPause passes it to castSession.H and then clears it, so a later onPause does
     * not pass it a second time.
     */
    @Nullable
    public com.google.android.gms.cast.e.d deviceNameListener;
    public int playDrawableResId;
    public int pauseDrawableResId;
    public int stopDrawableResId;
    public int skipPreviousResId;
    public int skipNextResId;
    public int forwardResId;
    public int rewindResId;
    public int closedCaptionResId;
    public int disconnectResId;
    /**
     * Holds button type ids such as R.id.cast_button_type_empty, not image resources. It has
     * either the four ids from the theme's control-button array or four empty types. setupButton
     * receives its entries as buttonType, and getButtonTypeAt returns them.
     */
    public int[] buttonImageResIds;
    public int buttonBackgroundResId;
    public int buttonStyleResId;
    public TextView deviceNameView;
    public ImageView artworkView;
    public ImageView blurredArtworkView;
    public View placeholderView;
    public com.google.android.gms.cast.framework.media.uicontroller.b uiController;
    /**
     * Recomputed in each onResume: it is true when getRemoteMediaClient is null or its r() is
     * false. While it is true, updateAdCountdown returns at once and leaves the countdown and skip
     * views as they are.
     */
    @d0
    public boolean mediaNotLoaded;
    /**
     * Built at the end of onCreate from coverImageView's width and height at that moment, with an
     * AdCoverCallback attached. loadArtwork feeds it URIs, and onDestroy calls a() on it.
     */
    @d0
    public com.google.android.gms.cast.framework.media.internal.b artworkLoader;
    public View infoContainer;
    public ImageView coverImageView;
    public TextView statusTextView;
    public TextView skipAdView;
    public TextView adCountdownView;
    public TextView subtitleView;
    /**
     * Read from cast_adLabelColor and used as subtitleView's background. adLabelTextColor comes
     * from cast_adInProgressTextColor and colours statusTextView. adLabelTextColorSecondary comes
     * from cast_adLabelTextColor and colours subtitleView's text.
     */
    public int subtitleBackgroundColor;
    /**
     * A new Timer is made each time a countdown starts, and isAdTimerRunning tracks whether the
     * current one is live. onDestroy and the zero-time branch of updateAdCountdown both cancel it
     * and clear the flag.
     */
    public Timer adTimer;
    public boolean isAdTimerRunning;
    public int adLabelTextColor;
    public int adLabelTextColorSecondary;
    public int adLabelTextAppearanceResId;
    public int statusTextAppearanceResId;
    /**
     * This is 0 when the theme sets no cast_adInProgressText. onCreate then leaves
     * statusTextView's appearance, colour and text as the layout defines them.
     */
    public int statusTextResId;
    public SeekBar seekBar;
    public CastSeekBar castSeekBar;
    /**
     * Read with a default of 0, and 0 means the loading ProgressBar keeps its own colour and is
     * not tinted.
     */
    public int accentColor;
    /**
     * Null unless the theme gives cast_defaultAdPosterUrl. updateUi falls back to it when the ad
     * clip has no artwork URL.
     */
    @Nullable
    public String defaultArtworkUrl;
    /**
     * This holds four entries, matching the value getButtonSlotCount() returns and the four-slot
     * check on the theme array. getButtonImageViewAt and getButtonTypeAt index straight into these
     * arrays, so an index outside 0..3 throws ArrayIndexOutOfBoundsException.
     */
    public final ImageView[] buttonViews = new ImageView[4];

    /**
     * Returns castSession.D() only when sessionManager.d() is non-null and its e() is true. In
     * every other case it returns null, so callers must check the result.
     */
    @Nullable
    public final com.google.android.gms.cast.framework.media.l getRemoteMediaClient() {
        com.google.android.gms.cast.framework.f castSession = this.sessionManager.d();
        return castSession != null && castSession.e() ? castSession.D() : null;
    }

    /**
     * Parses the URL with Uri.parse, passes it to artworkLoader.d, then hides the placeholder at
     * once. coverImageView's visibility is not changed here.
     */
    public final void loadArtwork(@NonNull String artworkUrl) {
        Uri artworkUri = Uri.parse(artworkUrl);
        this.artworkLoader.d(artworkUri);
        this.placeholderView.setVisibility(View.GONE);
    }

    /**
     * Finds the view by controllerButtonId inside container and styles it for buttonType. Every
     * handled type except empty gets buttonBackgroundResId as its background and a drawable tinted
     * with buttonStyleResId, then is registered with uiController through a call specific to that
     * type. The skip and seek types also get a content description; closed caption and disconnect
     * do not.
     */
    public final void setupButton(View container, int controllerButtonId, int buttonType, @NonNull com.google.android.gms.cast.framework.media.uicontroller.b uiController) {
        ImageView imageView = container.findViewById(controllerButtonId);
        // buttonType is compared against the fixed type ids. A value matching none of them leaves
        // the view exactly as the layout defined it. The empty type uses INVISIBLE rather than GONE,
        // so the row keeps its spacing.
        if (buttonType == R.id.cast_button_type_empty) {
            imageView.setVisibility(View.INVISIBLE);
        } else {
            if (buttonType == R.id.cast_button_type_play_pause) {
                imageView.setBackgroundResource(buttonBackgroundResId);
                // All three drawables are tinted once here. The view starts on the play drawable,
                // and the three drawables are handed to uiController.n along with null and false.
                Drawable pauseDrawable = ImageUtils.getTintedDrawable(this, buttonStyleResId, pauseDrawableResId);
                Drawable playDrawable = ImageUtils.getTintedDrawable(this, buttonStyleResId, playDrawableResId);
                Drawable stopDrawable = ImageUtils.getTintedDrawable(this, buttonStyleResId, stopDrawableResId);
                imageView.setImageDrawable(playDrawable);
                uiController.n(imageView, playDrawable, pauseDrawable, stopDrawable, null, false);
            } else if (buttonType == R.id.cast_button_type_skip_previous) {
                imageView.setBackgroundResource(buttonBackgroundResId);
                imageView.setImageDrawable(ImageUtils.getTintedDrawable(this, buttonStyleResId, skipPreviousResId));
                imageView.setContentDescription(getResources().getString(R.string.cast_skip_previous));
                // Skip previous and skip next both pass 0 as the second argument, while forward
                // and rewind pass 30000L.
                uiController.L(imageView, 0);
            } else if (buttonType == R.id.cast_button_type_skip_next) {
                imageView.setBackgroundResource(buttonBackgroundResId);
                imageView.setImageDrawable(ImageUtils.getTintedDrawable(this, buttonStyleResId, skipNextResId));
                imageView.setContentDescription(getResources().getString(R.string.cast_skip_next));
                uiController.J(imageView, 0);
            } else if (buttonType == R.id.cast_button_type_forward_30) {
                imageView.setBackgroundResource(buttonBackgroundResId);
                imageView.setImageDrawable(ImageUtils.getTintedDrawable(this, buttonStyleResId, forwardResId));
                imageView.setContentDescription(getResources().getString(R.string.cast_forward_30));
                uiController.I(imageView, 30000L);
            } else if (buttonType == R.id.cast_button_type_rewind_30) {
                imageView.setBackgroundResource(buttonBackgroundResId);
                imageView.setImageDrawable(ImageUtils.getTintedDrawable(this, buttonStyleResId, rewindResId));
                imageView.setContentDescription(getResources().getString(R.string.cast_rewind_30));
                uiController.E(imageView, 30000L);
            } else if (buttonType == R.id.cast_button_type_closed_caption) {
                imageView.setBackgroundResource(buttonBackgroundResId);
                imageView.setImageDrawable(ImageUtils.getTintedDrawable(this, buttonStyleResId, closedCaptionResId));
                uiController.m(imageView);
            } else if (buttonType == R.id.cast_button_type_disconnect) {
                imageView.setBackgroundResource(buttonBackgroundResId);
                imageView.setImageDrawable(ImageUtils.getTintedDrawable(this, buttonStyleResId, disconnectResId));
                uiController.D(imageView);
            }

        }
    }

    /**
     * Runs only when media is loaded and mediaStatus is non-null. If remoteMediaClient.s() is
     * true, it returns before hiding anything, so the views keep their last state. Otherwise it
     * hides both ad views, then shows one of them again based on the clip's n2() minus
     * remoteMediaClient.d().
     */
    public final void updateAdCountdown(com.google.android.gms.cast.framework.media.l remoteMediaClient) {
        if (!this.mediaNotLoaded) {
            y mediaStatus = remoteMediaClient.m();
            if (mediaStatus != null) {
                if (remoteMediaClient.s()) {
                    return;
                }

                this.skipAdView.setVisibility(View.GONE);
                this.adCountdownView.setVisibility(View.GONE);
                com.google.android.gms.cast.a adBreakClip = mediaStatus.p1();
                if (adBreakClip != null) {
                    // A value of -1 from n2() ends the update with both views hidden and no timer
                    // started.
                    if (adBreakClip.n2() == -1L) {
                        return;
                    }

                    // The flag stops repeated calls from stacking timers. The single Timer runs
                    // AdCountdownTask on its own thread, starting at once and then every 500 ms.
                    if (!this.isAdTimerRunning) {
                        AdCountdownTask timerTask = new AdCountdownTask(this, remoteMediaClient);
                        this.adTimer = new Timer();
                        this.adTimer.scheduleAtFixedRate(timerTask, 0L, 500L);
                        this.isAdTimerRunning = true;
                    }

                    // Example: n2() of 15000 and d() of 11200 give 3800. That shows as ceil(3800 /
                    // 1000) = 4 in cast_skip_in, with the skip view not clickable. When d()
                    // reaches 15000 the value is 0, so the timer stops and the skip view becomes
                    // visible and clickable.
                    float timeLeftInMs = adBreakClip.n2() - remoteMediaClient.d();
                    if (timeLeftInMs <= 0.0F) {
                        if (this.isAdTimerRunning) {
                            this.adTimer.cancel();
                            this.isAdTimerRunning = false;
                        }

                        this.skipAdView.setVisibility(View.VISIBLE);
                        this.skipAdView.setClickable(true);
                    } else {
                        this.adCountdownView.setVisibility(View.VISIBLE);
                        this.adCountdownView.setText(this.getResources().getString(R.string.cast_skip_in, (int)Math.ceil(timeLeftInMs / 1000.0F)));
                        this.skipAdView.setClickable(false);
                    }
                }
            }
        }
    }

    /**
     * Fills deviceNameView with cast_casting_to formatted with castDevice.m1(), but only when a
     * session, a device and a non-empty name all exist. In any other case the view is cleared to
     * an empty string, so an old name does not stay on screen.
     */
    public final void updateDeviceName() {
        com.google.android.gms.cast.framework.f castSession = this.sessionManager.d();
        if (castSession != null) {
            CastDevice castDevice = castSession.C();
            if (castDevice != null) {
                String deviceName = castDevice.m1();
                if (!TextUtils.isEmpty(deviceName)) {
                    this.deviceNameView.setText(this.getResources().getString(R.string.cast_casting_to, deviceName));
                    return;
                }
            }
        }

        this.deviceNameView.setText("");
    }

    /**
     * Acts only when a remote client exists, its r() is true, and the MediaInfo, the metadata and
     * the support action bar are all non-null. The title comes from the metadata's TITLE key. The
     * subtitle is set only when w.e returns non-null; otherwise the earlier subtitle stays.
     */
    public final void updateMetadata() {
        com.google.android.gms.cast.framework.media.l remoteMediaClient = this.getRemoteMediaClient();
        if (remoteMediaClient != null) {
            if (remoteMediaClient.r()) {
                MediaInfo mediaInfo = remoteMediaClient.k();
                if (mediaInfo != null) {
                    com.google.android.gms.cast.t metadata = mediaInfo.k2();
                    if (metadata != null) {
                        androidx.appcompat.app.ActionBar actionBar = this.getSupportActionBar();
                        if (actionBar != null) {
                            actionBar.setTitle(metadata.k2("com.google.android.gms.cast.metadata.TITLE"));
                            String subtitleText = w.e(metadata);
                            if (subtitleText != null) {
                                actionBar.setSubtitle(subtitleText);
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * When mediaStatus.K3() is true, it blurs the current artwork once, picks the ad artwork and
     * label, shows infoContainer and refreshes the countdown. When K3() is false, it hides the
     * countdown, skip, infoContainer and blurred views. With no remote client or no status it
     * changes nothing.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public final void updateUi() {
        com.google.android.gms.cast.framework.media.l remoteMediaClient = this.getRemoteMediaClient();
        if (remoteMediaClient != null) {
            y mediaStatus = remoteMediaClient.m();
            if (mediaStatus != null) {
                if (mediaStatus.K3()) {
                    Drawable imageDrawable;
                    // A GONE blurred view is the signal to blur. The else branch below sets it
                    // back to GONE and clears its bitmap, so the blur is done again on the next ad
                    // pass. Only a BitmapDrawable with a non-null bitmap is blurred, and a null
                    // blur result leaves the view hidden.
                    if (this.blurredArtworkView.getVisibility() == View.GONE) {
                        imageDrawable = this.artworkView.getDrawable();
                        if (imageDrawable != null && imageDrawable instanceof BitmapDrawable) {
                            Bitmap artworkBitmap = ((BitmapDrawable)imageDrawable).getBitmap();
                            if (artworkBitmap != null) {
                                Bitmap blurredArtwork = ImageUtils.getBlurredBitmap(this, artworkBitmap, 0.25F, 7.5F);
                                if (blurredArtwork != null) {
                                    this.blurredArtworkView.setImageBitmap(blurredArtwork);
                                    this.blurredArtworkView.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }

                    com.google.android.gms.cast.a adBreakClip = mediaStatus.p1();
                    String subtitle = null;
                    String artworkUrl = null;
                    if (adBreakClip != null) {
                        subtitle = adBreakClip.Y1();
                        artworkUrl = adBreakClip.B1();
                    }

                    // Artwork order: first the clip's B1() URL, then defaultArtworkUrl, then no
                    // image. With no image, the status text and placeholder are shown and the
                    // cover view is hidden. For example, a clip with an empty B1() and a theme
                    // poster URL loads the poster.
                    if (!TextUtils.isEmpty(artworkUrl)) {
                        this.loadArtwork(artworkUrl);
                    } else if (!TextUtils.isEmpty(this.defaultArtworkUrl)) {
                        this.loadArtwork(this.defaultArtworkUrl);
                    } else {
                        this.statusTextView.setVisibility(View.VISIBLE);
                        this.placeholderView.setVisibility(View.VISIBLE);
                        this.coverImageView.setVisibility(View.GONE);
                    }

                    // An empty or missing Y1() from the clip falls back to the cast_ad_label
                    // string.
                    this.subtitleView.setText(TextUtils.isEmpty(subtitle) ? this.getResources().getString(R.string.cast_ad_label) : subtitle);
                    // The one-argument setTextAppearance exists only from API 23, which the
                    // TargetApi annotation covers. v.l() chooses between it and the older overload
                    // that takes a Context.
                    if (com.google.android.gms.common.util.v.l()) {
                        this.subtitleView.setTextAppearance(this.adLabelTextAppearanceResId);
                    } else {
                        this.subtitleView.setTextAppearance(this, this.adLabelTextAppearanceResId);
                    }

                    this.infoContainer.setVisibility(View.VISIBLE);
                    // Called last, after infoContainer is shown. It still does nothing while
                    // mediaNotLoaded is true.
                    this.updateAdCountdown(remoteMediaClient);
                } else {
                    this.adCountdownView.setVisibility(View.GONE);
                    this.skipAdView.setVisibility(View.GONE);
                    this.infoContainer.setVisibility(View.GONE);
                    this.blurredArtworkView.setVisibility(View.GONE);
                    this.blurredArtworkView.setImageBitmap(null);
                }
            }
        }
    }

    @Override
    @NonNull
    public final ImageView getButtonImageViewAt(int i) throws IndexOutOfBoundsException {
        // Entries are filled in onCreate in order, from cast_button_0 to cast_button_3.
        return this.buttonViews[i];
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        int resId;
        super.onCreate(savedInstanceState);
        this.sessionManager = com.google.android.gms.cast.framework.c.l(this).j();
        if (this.sessionManager.d() == null) {
            this.finish();
        }
        this.uiController = new com.google.android.gms.cast.framework.media.uicontroller.b(this);
        this.uiController.n0(this.mediaListener);
        this.setContentView(R.layout.cast_expanded_controller);
        // The theme's selectableItemBackgroundBorderless becomes every button's background, or 0
        // if the theme lacks it.
        TypedArray typedArr = this.obtainStyledAttributes(new int[]{androidx.appcompat.R.attr.selectableItemBackgroundBorderless});
        this.buttonBackgroundResId = typedArr.getResourceId(0, 0);
        typedArr.recycle();
        // Values come from the theme's cast_expandedControllerStyle attribute, falling back to the
        // cast_ExpandedController style. Each drawable id defaults to 0 when unset.
        TypedArray mediaTypedArr = this.obtainStyledAttributes(null, R.styleable.cast_ExpandedController, R.attr.cast_expandedControllerStyle, R.style.cast_ExpandedController);
        this.buttonStyleResId = mediaTypedArr.getResourceId(R.styleable.cast_ExpandedController_cast_buttonColor, 0);
        this.playDrawableResId = mediaTypedArr.getResourceId(R.styleable.cast_ExpandedController_cast_playButtonDrawable, 0);
        this.pauseDrawableResId = mediaTypedArr.getResourceId(R.styleable.cast_ExpandedController_cast_pauseButtonDrawable, 0);
        this.stopDrawableResId = mediaTypedArr.getResourceId(R.styleable.cast_ExpandedController_cast_stopButtonDrawable, 0);
        this.skipPreviousResId = mediaTypedArr.getResourceId(R.styleable.cast_ExpandedController_cast_skipPreviousButtonDrawable, 0);
        this.skipNextResId = mediaTypedArr.getResourceId(R.styleable.cast_ExpandedController_cast_skipNextButtonDrawable, 0);
        this.forwardResId = mediaTypedArr.getResourceId(R.styleable.cast_ExpandedController_cast_forward30ButtonDrawable, 0);
        this.rewindResId = mediaTypedArr.getResourceId(R.styleable.cast_ExpandedController_cast_rewind30ButtonDrawable, 0);
        this.closedCaptionResId = mediaTypedArr.getResourceId(R.styleable.cast_ExpandedController_cast_closedCaptionButtonDrawable, 0);
        this.disconnectResId = mediaTypedArr.getResourceId(R.styleable.cast_ExpandedController_cast_disconnectButtonDrawable, 0);
        // 0 means no button array is set, which selects the four hidden slots below.
        resId = mediaTypedArr.getResourceId(R.styleable.cast_ExpandedController_cast_controlButtons, 0);
        if (resId != 0) {
            TypedArray buttonTypedArr = this.getResources().obtainTypedArray(resId);
            // The button type array must define exactly four slots.
            com.google.android.gms.common.internal.y.a(buttonTypedArr.length() == 4);
            this.buttonImageResIds = new int[buttonTypedArr.length()];

            for(int i = 0; i < buttonTypedArr.length(); ++i) {
                this.buttonImageResIds[i] = buttonTypedArr.getResourceId(i, 0);
            }

            buttonTypedArr.recycle();
        } else {
            // With no array configured, every slot gets the empty type. setupButton makes these
            // INVISIBLE, so the slots keep their layout space but show nothing.
            this.buttonImageResIds = new int[]{R.id.cast_button_type_empty, R.id.cast_button_type_empty, R.id.cast_button_type_empty, R.id.cast_button_type_empty};
        }

        this.accentColor = mediaTypedArr.getColor(R.styleable.cast_ExpandedController_cast_loadingIndicatorColor, 0);
        resId = mediaTypedArr.getResourceId(R.styleable.cast_ExpandedController_cast_adLabelColor, 0);
        this.subtitleBackgroundColor = this.getResources().getColor(resId);
        resId = mediaTypedArr.getResourceId(R.styleable.cast_ExpandedController_cast_adInProgressTextColor, 0);
        this.adLabelTextColor = this.getResources().getColor(resId);
        resId = mediaTypedArr.getResourceId(R.styleable.cast_ExpandedController_cast_adLabelTextColor, 0);
        this.adLabelTextColorSecondary = this.getResources().getColor(resId);
        this.adLabelTextAppearanceResId = mediaTypedArr.getResourceId(R.styleable.cast_ExpandedController_cast_adLabelTextAppearance, 0);
        this.statusTextAppearanceResId = mediaTypedArr.getResourceId(R.styleable.cast_ExpandedController_cast_adInProgressLabelTextAppearance, 0);
        this.statusTextResId = mediaTypedArr.getResourceId(R.styleable.cast_ExpandedController_cast_adInProgressText, 0);
        resId = mediaTypedArr.getResourceId(R.styleable.cast_ExpandedController_cast_defaultAdPosterUrl, 0);
        if (resId != 0) {
            this.defaultArtworkUrl = this.getApplicationContext().getResources().getString(resId);
        }

        mediaTypedArr.recycle();
        View rootView = this.findViewById(R.id.cast_root);
        this.artworkView = rootView.findViewById(R.id.cast_artwork);
        this.blurredArtworkView = rootView.findViewById(R.id.cast_blurred_artwork);
        View placeHolderView = rootView.findViewById(R.id.cast_artwork_placeholder);
        // The artwork hints carry the full display width and height in pixels, with 4 as their
        // first argument. They are passed to uiController.p0 with the placeholder and a
        // BackgroundImageCallback.
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        com.google.android.gms.cast.framework.media.b imageHints = new com.google.android.gms.cast.framework.media.b(4, metrics.widthPixels, metrics.heightPixels);
        BackgroundImageCallback imageCallbacks = new BackgroundImageCallback(this);
        uiController.p0(this.artworkView, imageHints, placeHolderView, imageCallbacks);
        this.deviceNameView = rootView.findViewById(R.id.cast_device_name);
        ProgressBar buffering = rootView.findViewById(R.id.cast_loading);
        Drawable buffer = buffering.getIndeterminateDrawable();
        if (this.accentColor != 0) {
            buffer.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        uiController.H(buffering);
        TextView positionView = rootView.findViewById(R.id.cast_position);
        TextView durationView = rootView.findViewById(R.id.cast_duration);
        this.seekBar = rootView.findViewById(R.id.cast_legacy_seek_bar);
        this.castSeekBar = rootView.findViewById(R.id.cast_seek_bar);
        // castSeekBar is registered with 1000L. The legacy seekBar is only looked up here and
        // returned by getSeekBar.
        uiController.t(this.castSeekBar, 1000L);
        // The position, duration, loading indicator and seek container views each get a helper
        // built from the view and uiController.o0(), registered through uiController.M. The seek
        // helper z1 is also passed to t0.
        uiController.M(positionView, new y1(positionView, uiController.o0()));
        uiController.M(durationView, new w1(durationView, uiController.o0()));
        View loadingIndicator = rootView.findViewById(R.id.cast_loading_indicator);
        uiController.M(loadingIndicator, new x1(loadingIndicator, uiController.o0()));
        RelativeLayout seekLayout = rootView.findViewById(R.id.cast_seek_container);
        z1 seekBarListener = new z1(seekLayout, this.castSeekBar, uiController.o0());
        uiController.M(seekLayout, seekBarListener);
        uiController.t0(seekBarListener);
        this.buttonViews[0] = rootView.findViewById(R.id.cast_button_0);
        this.buttonViews[1] = rootView.findViewById(R.id.cast_button_1);
        this.buttonViews[2] = rootView.findViewById(R.id.cast_button_2);
        this.buttonViews[3] = rootView.findViewById(R.id.cast_button_3);
        // Entries 0 and 1 of buttonImageResIds go to the first two slots. Entries 2 and 3 go to
        // the last two, on the far side of the fixed middle button.
        this.setupButton(rootView, R.id.cast_button_0, this.buttonImageResIds[0], uiController);
        this.setupButton(rootView, R.id.cast_button_1, this.buttonImageResIds[1], uiController);
        // The middle slot always gets the play/pause type, whatever the theme sets. It is not
        // stored in buttonViews, so only the four configurable slots are reported through
        // getButtonImageViewAt, getButtonTypeAt and getButtonSlotCount.
        this.setupButton(rootView, R.id.cast_button_play_pause, R.id.cast_button_type_play_pause, uiController);
        this.setupButton(rootView, R.id.cast_button_2, this.buttonImageResIds[2], uiController);
        this.setupButton(rootView, R.id.cast_button_3, this.buttonImageResIds[3], uiController);
        // These views must be assigned before updateUi or updateAdCountdown run, since both use
        // them directly.
        this.infoContainer = this.findViewById(R.id.cast_ad_container);
        this.coverImageView = this.infoContainer.findViewById(R.id.cast_ad_cover);
        this.placeholderView = this.infoContainer.findViewById(R.id.cast_ad_cover_placeholder);
        this.subtitleView = this.infoContainer.findViewById(R.id.cast_ad_label);
        this.subtitleView.setTextColor(this.adLabelTextColorSecondary);
        this.subtitleView.setBackgroundColor(this.subtitleBackgroundColor);
        this.statusTextView = this.infoContainer.findViewById(R.id.cast_ad_status);
        this.adCountdownView = this.findViewById(R.id.cast_ad_countdown);
        this.skipAdView = this.findViewById(R.id.cast_ad_skip);
        this.skipAdView.setOnClickListener(new SkipAdClickListener(this));
        Toolbar toolbar = this.findViewById(R.id.cast_toolbar);
        this.setSupportActionBar(toolbar);
        // The up arrow is replaced by cast_ic_down, and onOptionsItemSelected finishes the
        // activity when home is pressed.
        androidx.appcompat.app.ActionBar appBar = this.getSupportActionBar();
        if (appBar != null) {
            appBar.setDisplayHomeAsUpEnabled(true);
            appBar.setHomeAsUpIndicator(R.drawable.cast_ic_down);
        }

        // The device name and metadata are filled right away. updateUi waits for onResume, which
        // sets mediaNotLoaded first.
        this.updateDeviceName();
        this.updateMetadata();
        if (this.statusTextView != null && this.statusTextResId != 0) {
            if (com.google.android.gms.common.util.v.l()) {
                this.statusTextView.setTextAppearance(this.statusTextAppearanceResId);
            } else {
                this.statusTextView.setTextAppearance(this.getApplicationContext(), this.statusTextAppearanceResId);
            }

            this.statusTextView.setTextColor(this.adLabelTextColor);
            this.statusTextView.setText(this.statusTextResId);
        }

        // Width and height are read from coverImageView at this point in onCreate and passed with
        // -1 into the loader's image hints. The callback is attached right after the loader is
        // built.
        this.artworkLoader = new com.google.android.gms.cast.framework.media.internal.b(this.getApplicationContext(), new com.google.android.gms.cast.framework.media.b(-1, this.coverImageView.getWidth(), this.coverImageView.getHeight()));
        this.artworkLoader.c(new AdCoverCallback(this));
        ch.d(za.CAF_EXPANDED_CONTROLLER);
    }

    @Override
    public void onDestroy() {
        this.artworkLoader.a();
        if (this.uiController != null) {
            this.uiController.n0(null);
            this.uiController.P();
        }

        if (this.isAdTimerRunning) {
            this.adTimer.cancel();
            this.isAdTimerRunning = false;
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }

        return true;
    }

    @Override
    public void onPause() {
        if (this.sessionManager != null) {
            com.google.android.gms.cast.framework.f castSession = this.sessionManager.d();
            if (this.deviceNameListener != null && castSession != null) {
                castSession.H(this.deviceNameListener);
                this.deviceNameListener = null;
            }

            this.sessionManager.g(this.sessionListener, com.google.android.gms.cast.framework.f.class);
            super.onPause();
        }
    }

    @Override
    public void onResume() {
        if (this.sessionManager != null) {
            this.sessionManager.b(this.sessionListener, com.google.android.gms.cast.framework.f.class);
            com.google.android.gms.cast.framework.f castSession = this.sessionManager.d();
            if (castSession != null && (castSession.e() || castSession.f())) {
                this.deviceNameListener = new DeviceNameListener(this);
                castSession.x(this.deviceNameListener);
            } else {
                this.finish();
            }

            com.google.android.gms.cast.framework.media.l remoteMediaClient = this.getRemoteMediaClient();
            this.mediaNotLoaded = remoteMediaClient == null || !remoteMediaClient.r();
            this.updateDeviceName();
            this.updateUi();
            super.onResume();
        }
    }

    @Override
    public final int getButtonTypeAt(int i) throws IndexOutOfBoundsException {
        return this.buttonImageResIds[i];
    }

    @Override
    public final int getButtonSlotCount() {
        return 4;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Set the hide-navigation, fullscreen and immersive-sticky flags.
            int uiOptions = this.getWindow().getDecorView().getSystemUiVisibility();
            uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            // HIDE_NAVIGATION is always added. FULLSCREEN is added only when v.e() is true, and
            // IMMERSIVE_STICKY only when v.h() is true.
            if (com.google.android.gms.common.util.v.e()) {
                uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            }

            if (com.google.android.gms.common.util.v.h()) {
                uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }

            this.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
            this.setImmersive(true);
        }
    }

    @Override
    @NonNull
    public com.google.android.gms.cast.framework.media.uicontroller.b getUIMediaController() {
        return this.uiController;
    }

    @Deprecated
    @NonNull
    public SeekBar getSeekBar() {
        return this.seekBar;
    }

    @NonNull
    public TextView getDeviceNameTextView() {
        // updateDeviceName rewrites this view on each onResume, so text set through it can be
        // replaced.
        return this.deviceNameView;
    }

    /**
     * Each static helper takes an activity and returns its field or calls its method with nothing
     * added. accessRemoteMediaClient can return null in the same cases as getRemoteMediaClient.
     */
    public static ImageView accessCoverImageView(ExpandedControllerActivity activity) {
        return activity.coverImageView;
    }

    public static TextView accessStatusTextView(ExpandedControllerActivity activity) {
        return activity.statusTextView;
    }

    public static TextView accessSkipAdView(ExpandedControllerActivity activity) {
        return activity.skipAdView;
    }

    public static TextView accessDeviceNameView(ExpandedControllerActivity activity) {
        return activity.deviceNameView;
    }

    public static com.google.android.gms.cast.framework.media.l accessRemoteMediaClient(ExpandedControllerActivity activity) {
        return activity.getRemoteMediaClient();
    }

    public static void accessUpdateAdCountdown(ExpandedControllerActivity activity, com.google.android.gms.cast.framework.media.l remoteMediaClient) {
        activity.updateAdCountdown(remoteMediaClient);
    }

    public static void accessUpdateDeviceName(ExpandedControllerActivity activity) {
        activity.updateDeviceName();
    }

    public static void accessUpdateMetadata(ExpandedControllerActivity activity) {
        activity.updateMetadata();
    }

    public static void accessUpdateUi(ExpandedControllerActivity activity) {
        activity.updateUi();
    }
}
