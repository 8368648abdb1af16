package com.android.rockchip.wallpaper;

public final class R {
    public static final class attr {}
    public static final class drawable {
        public static final int app_icon_=0x7f020000;
        public static final int app_icon_1=0x7f020001;
        public static final int default_wallpaper=0x7f020002;
        public static final int ic_launcher=0x7f020003;
        public static final int wallpaper_architecture=0x7f020004;
    }
    public static final class raw {
        public static final int default_movie=0x7f040000;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int author=0x7f050002;
        public static final int wallpaper_description=0x7f050001;
    }
    public static final class style {
        public static final int Preview=0x7f060001;
        public static final int WallpaperTitle=0x7f060000;
    }
    public static final class xml {
        public static final int livewallpaper=0x7f030000;
    }
}
