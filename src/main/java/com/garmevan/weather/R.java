package com.garmevan.weather;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int ic_launcher_background=2131034179;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background=2131165301;
        public static int ic_launcher_foreground=2131165302;
        public static int ic_wx_clear_day=2131165303;
        public static int ic_wx_drizzle=2131165304;
        public static int ic_wx_fog=2131165305;
        public static int ic_wx_overcast_day=2131165306;
        public static int ic_wx_partly_cloudy_day=2131165307;
        public static int ic_wx_partly_cloudy_day_rain=2131165308;
        public static int ic_wx_partly_cloudy_day_snow=2131165309;
        public static int ic_wx_rain=2131165310;
        public static int ic_wx_snow=2131165311;
        public static int ic_wx_thermometer=2131165312;
        public static int ic_wx_thunderstorms_day=2131165313;
        public static int splash=2131165328;
        public static int widget_bg=2131165332;
        public static int widget_bg_semi=2131165333;
        public static int widget_bg_trans=2131165334;
    }
    public static final class id {
        private id() {}
        public static int day1_icon=2131230804;
        public static int day1_name=2131230805;
        public static int day1_temp=2131230806;
        public static int day2_icon=2131230807;
        public static int day2_name=2131230808;
        public static int day2_temp=2131230809;
        public static int day3_icon=2131230810;
        public static int day3_name=2131230811;
        public static int day3_temp=2131230812;
        public static int day4_icon=2131230813;
        public static int day4_name=2131230814;
        public static int day4_temp=2131230815;
        public static int day5_icon=2131230816;
        public static int day5_name=2131230817;
        public static int day5_temp=2131230818;
        public static int widget_city=2131230938;
        public static int widget_clock=2131230939;
        public static int widget_condition=2131230940;
        public static int widget_date=2131230941;
        public static int widget_now_icon=2131230942;
        public static int widget_now_temp=2131230943;
        public static int widget_refresh=2131230944;
        public static int widget_root=2131230945;
        public static int widget_wind=2131230946;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main=2131427356;
        public static int widget_weather=2131427373;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher=2131492864;
        public static int ic_launcher_background=2131492865;
        public static int ic_launcher_foreground=2131492866;
        public static int ic_launcher_round=2131492867;
    }
    public static final class string {
        private string() {}
        public static int app_name=2131558428;
        public static int custom_url_scheme=2131558454;
        public static int package_name=2131558456;
        public static int title_activity_main=2131558459;
    }
    public static final class style {
        private style() {}
        public static int AppTheme=2131623941;
        public static int AppTheme_NoActionBar=2131623942;
        public static int AppTheme_NoActionBarLaunch=2131623943;
    }
    public static final class xml {
        private xml() {}
        public static int config=2131755008;
        public static int file_paths=2131755009;
        public static int widget_weather_info=2131755010;
    }
}
