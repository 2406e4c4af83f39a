// Stand-in for the cast framework's resource class: its names alias the app's R (res/values/cast_*.xml).
package com.google.android.gms.cast.framework;

import com.brivavan.live.football.tv.R;

public final class n {
    public static final class b {
        public static final int u = R.attr.cast_expandedControllerStyle;
    }

    public static final class e {
        public static final int k0 = R.drawable.cast_ic_down;
    }

    public static final class f {
        public static final int V = R.id.cast_root;
        public static final int p0 = R.id.cast_toolbar;
        public static final int i = R.id.cast_artwork;
        public static final int k = R.id.cast_blurred_artwork;
        public static final int j = R.id.cast_artwork_placeholder;
        public static final int i0 = R.id.cast_device_name;
        public static final int b0 = R.id.cast_loading;
        public static final int g0 = R.id.cast_position;
        public static final int T = R.id.cast_duration;
        public static final int e0 = R.id.cast_legacy_seek_bar;
        public static final int N = R.id.cast_seek_bar;
        public static final int a0 = R.id.cast_loading_indicator;
        public static final int r0 = R.id.cast_seek_container;
        public static final int m = R.id.cast_button_0;
        public static final int n = R.id.cast_button_1;
        public static final int o = R.id.cast_button_2;
        public static final int p = R.id.cast_button_3;
        public static final int q = R.id.cast_button_play_pause;
        public static final int b = R.id.cast_ad_container;
        public static final int c = R.id.cast_ad_cover;
        public static final int a = R.id.cast_ad_cover_placeholder;
        public static final int e = R.id.cast_ad_label;
        public static final int d = R.id.cast_ad_status;
        public static final int g = R.id.cast_ad_countdown;
        public static final int f = R.id.cast_ad_skip;
        public static final int t = R.id.cast_button_type_empty;
        public static final int w = R.id.cast_button_type_play_pause;
        public static final int z = R.id.cast_button_type_skip_previous;
        public static final int y = R.id.cast_button_type_skip_next;
        public static final int x = R.id.cast_button_type_forward_30;
        public static final int u = R.id.cast_button_type_rewind_30;
        public static final int v = R.id.cast_button_type_closed_caption;
        public static final int r = R.id.cast_button_type_disconnect;
    }

    public static final class h {
        public static final int b = R.layout.cast_expanded_controller;
    }

    public static final class i {
        public static final int a = R.string.cast_ad_label;
        public static final int b = R.string.cast_casting_to;
        public static final int p = R.string.cast_skip_in;
        public static final int s = R.string.cast_rewind_30;
        public static final int C = R.string.cast_forward_30;
        public static final int E = R.string.cast_skip_next;
        public static final int F = R.string.cast_skip_previous;
    }

    public static final class j {
        public static final int b = R.style.cast_ExpandedController;
    }

    public static final class k {
        public static final int[] d = R.styleable.cast_ExpandedController;
        public static final int l = R.styleable.cast_ExpandedController_cast_buttonColor;
        public static final int u = R.styleable.cast_ExpandedController_cast_playButtonDrawable;
        public static final int t = R.styleable.cast_ExpandedController_cast_pauseButtonDrawable;
        public static final int E = R.styleable.cast_ExpandedController_cast_stopButtonDrawable;
        public static final int D = R.styleable.cast_ExpandedController_cast_skipPreviousButtonDrawable;
        public static final int C = R.styleable.cast_ExpandedController_cast_skipNextButtonDrawable;
        public static final int v = R.styleable.cast_ExpandedController_cast_forward30ButtonDrawable;
        public static final int q = R.styleable.cast_ExpandedController_cast_rewind30ButtonDrawable;
        public static final int s = R.styleable.cast_ExpandedController_cast_closedCaptionButtonDrawable;
        public static final int m = R.styleable.cast_ExpandedController_cast_disconnectButtonDrawable;
        public static final int n = R.styleable.cast_ExpandedController_cast_controlButtons;
        public static final int p = R.styleable.cast_ExpandedController_cast_loadingIndicatorColor;
        public static final int i = R.styleable.cast_ExpandedController_cast_adLabelColor;
        public static final int h = R.styleable.cast_ExpandedController_cast_adInProgressTextColor;
        public static final int k = R.styleable.cast_ExpandedController_cast_adLabelTextColor;
        public static final int j = R.styleable.cast_ExpandedController_cast_adLabelTextAppearance;
        public static final int f = R.styleable.cast_ExpandedController_cast_adInProgressLabelTextAppearance;
        public static final int g = R.styleable.cast_ExpandedController_cast_adInProgressText;
        public static final int o = R.styleable.cast_ExpandedController_cast_defaultAdPosterUrl;
    }
}
