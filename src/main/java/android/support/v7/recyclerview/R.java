package android.support.v7.recyclerview;

public final class R {
    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131296782;
        public static final int compat_button_inset_vertical_material = 2131296783;
        public static final int compat_button_padding_horizontal_material = 2131296784;
        public static final int compat_button_padding_vertical_material = 2131296785;
        public static final int compat_control_corner_material = 2131296786;
        public static final int fastscroll_default_thickness = 2131296797;
        public static final int fastscroll_margin = 2131296798;
        public static final int fastscroll_minimum_range = 2131296799;
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131296816;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131296817;
        public static final int item_touch_helper_swipe_escape_velocity = 2131296818;
        public static final int notification_action_icon_size = 2131296821;
        public static final int notification_action_text_size = 2131296822;
        public static final int notification_big_circle_margin = 2131296823;
        public static final int notification_content_margin_start = 2131296691;
        public static final int notification_large_icon_height = 2131296824;
        public static final int notification_large_icon_width = 2131296825;
        public static final int notification_main_column_padding_top = 2131296692;
        public static final int notification_media_narrow_margin = 2131296693;
        public static final int notification_right_icon_size = 2131296826;
        public static final int notification_right_side_padding_top = 2131296689;
        public static final int notification_small_icon_background_padding = 2131296827;
        public static final int notification_small_icon_size_as_large = 2131296828;
        public static final int notification_subtext_size = 2131296829;
        public static final int notification_top_pad = 2131296830;
        public static final int notification_top_pad_large_text = 2131296831;
    }

    public static final class styleable {
        public static final int FontFamilyFont_font = 1;
        public static final int FontFamilyFont_fontStyle = 0;
        public static final int FontFamilyFont_fontWeight = 2;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 3;
        public static final int FontFamily_fontProviderFetchStrategy = 4;
        public static final int FontFamily_fontProviderFetchTimeout = 5;
        public static final int FontFamily_fontProviderPackage = 1;
        public static final int FontFamily_fontProviderQuery = 2;
        public static final int[] FontFamily = new int[]{2130772230, 2130772231, 2130772232, 2130772233, 2130772234, 2130772235};
        public static final int[] FontFamilyFont = new int[]{2130772236, 2130772237, 2130772238};
        public static final int RecyclerView_android_descendantFocusability = 1;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_fastScrollEnabled = 6;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 9;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 10;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 7;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 8;
        public static final int RecyclerView_layoutManager = 2;
        public static final int RecyclerView_reverseLayout = 4;
        public static final int RecyclerView_spanCount = 3;
        public static final int RecyclerView_stackFromEnd = 5;
        public static final int[] RecyclerView = new int[]{16842948, 16842993, 2130772379, 2130772380, 2130772381, 2130772382, 2130772383, 2130772384, 2130772385, 2130772386, 2130772387};
    }
}
