package com.cybevex.mikuwidget;

public final class R {

    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int miku = 0x7f010000;

        public static int miku_dark = 0x7f010001;

        public static int text_primary = 0x7f010002;

        public static int text_secondary = 0x7f010003;

        public static int widget_bg = 0x7f010004;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int button_miku = 0x7f020000;

        public static int button_preview = 0x7f020001;

        public static int clock_background_v2 = 0x7f020002;

        public static int clock_miku = 0x7f020003;

        public static int clock_time_scrim = 0x7f020004;

        public static int clock_widget_surface = 0x7f020005;

        public static int detail_scrim = 0x7f020006;

        public static int liquid_glass_button = 0x7f020007;

        public static int liquid_glass_card = 0x7f020008;

        public static int miku_battery_2d_v1 = 0x7f020009;

        public static int miku_calendar_2d_v1 = 0x7f02000a;

        public static int miku_card_2d_v1 = 0x7f02000b;

        public static int miku_clock_2d_v1 = 0x7f02000c;

        public static int miku_countdown_2d_v1 = 0x7f02000d;

        public static int miku_music_2d_v1 = 0x7f02000e;

        public static int miku_weather_2d_v1 = 0x7f02000f;

        public static int miku_weather_clear_night_2d_v1 = 0x7f020010;

        public static int miku_weather_cloudy_2d_v1 = 0x7f020011;

        public static int miku_weather_fog_2d_v1 = 0x7f020012;

        public static int miku_weather_snow_2d_v1 = 0x7f020013;

        public static int miku_weather_storm_2d_v1 = 0x7f020014;

        public static int miku_weather_sunny_2d_v1 = 0x7f020015;

        public static int miku_weather_wind_2d_v1 = 0x7f020016;

        public static int music_control_bg = 0x7f020017;

        public static int preview_wallpaper_bg = 0x7f020018;

        public static int section_bg = 0x7f020019;

        public static int weather_bg_clear_night = 0x7f02001a;

        public static int weather_bg_cloudy = 0x7f02001b;

        public static int weather_bg_fog = 0x7f02001c;

        public static int weather_bg_rain = 0x7f02001d;

        public static int weather_bg_snow = 0x7f02001e;

        public static int weather_bg_storm = 0x7f02001f;

        public static int weather_bg_sunny_day = 0x7f020020;

        public static int weather_bg_wind = 0x7f020021;

        public static int weather_clear_day = 0x7f020022;

        public static int weather_clear_night = 0x7f020023;

        public static int weather_cold = 0x7f020024;

        public static int weather_dust_sand = 0x7f020025;

        public static int weather_fog = 0x7f020026;

        public static int weather_haze = 0x7f020027;

        public static int weather_heavy_rain = 0x7f020028;

        public static int weather_hot = 0x7f020029;

        public static int weather_light_rain = 0x7f02002a;

        public static int weather_moderate_rain = 0x7f02002b;

        public static int weather_overcast = 0x7f02002c;

        public static int weather_partly_cloudy_day = 0x7f02002d;

        public static int weather_partly_cloudy_night = 0x7f02002e;

        public static int weather_preview_chip = 0x7f02002f;

        public static int weather_sleet = 0x7f020030;

        public static int weather_snow = 0x7f020031;

        public static int weather_storm_rain = 0x7f020032;

        public static int weather_thunderstorm = 0x7f020033;

        public static int weather_unknown = 0x7f020034;

        public static int weather_wind = 0x7f020035;

        public static int widget_battery_bg = 0x7f020036;

        public static int widget_bg = 0x7f020037;

        public static int widget_calendar_bg = 0x7f020038;

        public static int widget_card_bg = 0x7f020039;

        public static int widget_countdown_bg = 0x7f02003a;

        public static int widget_glass_default = 0x7f02003b;

        public static int widget_music_bg = 0x7f02003c;

        public static int widget_native_blur_shape = 0x7f02003d;
    }

    public static final class id {
        private id() {
        }

        public static int btn_add_clock_widget = 0x7f030000;

        public static int btn_add_countdown_widget = 0x7f030001;

        public static int btn_add_weather_widget = 0x7f030002;

        public static int btn_apply_visual_all = 0x7f030003;

        public static int btn_choose_background_image = 0x7f030004;

        public static int btn_choose_city = 0x7f030005;

        public static int btn_close_city_picker = 0x7f030006;

        public static int btn_close_countdown = 0x7f030007;

        public static int btn_close_preview = 0x7f030008;

        public static int btn_close_visual_settings = 0x7f030009;

        public static int btn_close_weather_detail = 0x7f03000a;

        public static int btn_close_weather_settings = 0x7f03000b;

        public static int btn_music_next = 0x7f03000c;

        public static int btn_music_play_pause = 0x7f03000d;

        public static int btn_music_previous = 0x7f03000e;

        public static int btn_next_weather = 0x7f03000f;

        public static int btn_open_weather_detail = 0x7f030010;

        public static int btn_open_weather_settings = 0x7f030011;

        public static int btn_preview_widgets = 0x7f030012;

        public static int btn_refresh = 0x7f030013;

        public static int btn_refresh_weather = 0x7f030014;

        public static int btn_refresh_weather_detail = 0x7f030015;

        public static int btn_relocate = 0x7f030016;

        public static int btn_reset_visual_settings = 0x7f030017;

        public static int btn_save_countdown = 0x7f030018;

        public static int btn_save_visual_settings = 0x7f030019;

        public static int btn_use_network_location = 0x7f03001a;

        public static int btn_validate_city = 0x7f03001b;

        public static int btn_visual_settings = 0x7f03001c;

        public static int btn_weather_preview = 0x7f03001d;

        public static int card_battery = 0x7f03001e;

        public static int card_calendar = 0x7f03001f;

        public static int card_clock = 0x7f030020;

        public static int card_countdown = 0x7f030021;

        public static int card_current = 0x7f030022;

        public static int card_details = 0x7f030023;

        public static int card_miku = 0x7f030024;

        public static int card_music = 0x7f030025;

        public static int card_weather = 0x7f030026;

        public static int color_wheel = 0x7f030027;

        public static int date_countdown = 0x7f030028;

        public static int et_city_query = 0x7f030029;

        public static int et_countdown_title = 0x7f03002a;

        public static int et_solid_color = 0x7f03002b;

        public static int fc_condition = 0x7f03002c;

        public static int fc_icon = 0x7f03002d;

        public static int fc_label = 0x7f03002e;

        public static int fc_temp = 0x7f03002f;

        public static int forecast_container = 0x7f030030;

        public static int header_bar = 0x7f030031;

        public static int img_character = 0x7f030032;

        public static int img_weather = 0x7f030033;

        public static int img_weather_bg = 0x7f030034;

        public static int img_weather_char = 0x7f030035;

        public static int list_cities = 0x7f030036;

        public static int preview_battery_container = 0x7f030037;

        public static int preview_calendar_container = 0x7f030038;

        public static int preview_clock_container = 0x7f030039;

        public static int preview_countdown_container = 0x7f03003a;

        public static int preview_miku_card_container = 0x7f03003b;

        public static int preview_music_container = 0x7f03003c;

        public static int preview_weather_container = 0x7f03003d;

        public static int progress_battery = 0x7f03003e;

        public static int row_brightness = 0x7f03003f;

        public static int row_transparency = 0x7f030040;

        public static int row_ui_transparency = 0x7f030041;

        public static int scroll_weather = 0x7f030042;

        public static int seek_border_width = 0x7f030043;

        public static int seek_brightness = 0x7f030044;

        public static int seek_character_scale = 0x7f030045;

        public static int seek_character_x = 0x7f030046;

        public static int seek_character_y = 0x7f030047;

        public static int seek_solid_value = 0x7f030048;

        public static int seek_transparency = 0x7f030049;

        public static int seek_ui_transparency = 0x7f03004a;

        public static int space_top = 0x7f03004b;

        public static int spinner_background_mode = 0x7f03004c;

        public static int spinner_country = 0x7f03004d;

        public static int spinner_province = 0x7f03004e;

        public static int spinner_widget_type = 0x7f03004f;

        public static int top_inset_anchor = 0x7f030050;

        public static int tv_background_image_status = 0x7f030051;

        public static int tv_background_mode_note = 0x7f030052;

        public static int tv_battery_label = 0x7f030053;

        public static int tv_battery_percent = 0x7f030054;

        public static int tv_battery_status = 0x7f030055;

        public static int tv_battery_symbol = 0x7f030056;

        public static int tv_border_value = 0x7f030057;

        public static int tv_brightness_title = 0x7f030058;

        public static int tv_brightness_value = 0x7f030059;

        public static int tv_calendar_day = 0x7f03005a;

        public static int tv_calendar_month = 0x7f03005b;

        public static int tv_calendar_note = 0x7f03005c;

        public static int tv_calendar_week = 0x7f03005d;

        public static int tv_city = 0x7f03005e;

        public static int tv_city_picker_status = 0x7f03005f;

        public static int tv_clock_date = 0x7f030060;

        public static int tv_clock_label = 0x7f030061;

        public static int tv_clock_time = 0x7f030062;

        public static int tv_condition = 0x7f030063;

        public static int tv_countdown_date = 0x7f030064;

        public static int tv_countdown_days = 0x7f030065;

        public static int tv_countdown_title = 0x7f030066;

        public static int tv_countdown_unit = 0x7f030067;

        public static int tv_detail_city = 0x7f030068;

        public static int tv_detail_condition = 0x7f030069;

        public static int tv_detail_high_low = 0x7f03006a;

        public static int tv_detail_humidity = 0x7f03006b;

        public static int tv_detail_source = 0x7f03006c;

        public static int tv_detail_status = 0x7f03006d;

        public static int tv_detail_temperature = 0x7f03006e;

        public static int tv_detail_update_time = 0x7f03006f;

        public static int tv_detail_wind = 0x7f030070;

        public static int tv_details = 0x7f030071;

        public static int tv_location_status = 0x7f030072;

        public static int tv_miku_label = 0x7f030073;

        public static int tv_miku_note = 0x7f030074;

        public static int tv_miku_quote = 0x7f030075;

        public static int tv_music_label = 0x7f030076;

        public static int tv_music_note = 0x7f030077;

        public static int tv_music_title = 0x7f030078;

        public static int tv_scale_value = 0x7f030079;

        public static int tv_solid_color_title = 0x7f03007a;

        public static int tv_solid_value_title = 0x7f03007b;

        public static int tv_source = 0x7f03007c;

        public static int tv_temp = 0x7f03007d;

        public static int tv_transparency_title = 0x7f03007e;

        public static int tv_transparency_value = 0x7f03007f;

        public static int tv_ui_transparency_value = 0x7f030080;

        public static int tv_weather_status = 0x7f030081;

        public static int tv_x_value = 0x7f030082;

        public static int tv_y_value = 0x7f030083;

        public static int view_solid_color_preview = 0x7f030084;

        public static int visual_preview_container = 0x7f030085;

        public static int weather_scene = 0x7f030086;

        public static int widget_click_overlay = 0x7f030087;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_city_picker = 0x7f040000;

        public static int activity_countdown_settings = 0x7f040001;

        public static int activity_main = 0x7f040002;

        public static int activity_visual_settings = 0x7f040003;

        public static int activity_weather_detail = 0x7f040004;

        public static int activity_weather_settings = 0x7f040005;

        public static int activity_widget_preview = 0x7f040006;

        public static int item_forecast = 0x7f040007;

        public static int widget_battery = 0x7f040008;

        public static int widget_calendar = 0x7f040009;

        public static int widget_clock = 0x7f04000a;

        public static int widget_countdown = 0x7f04000b;

        public static int widget_miku_card = 0x7f04000c;

        public static int widget_music = 0x7f04000d;

        public static int widget_weather = 0x7f04000e;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f050000;

        public static int battery_widget_name = 0x7f050001;

        public static int calendar_widget_name = 0x7f050002;

        public static int clock_widget_name = 0x7f050003;

        public static int countdown_widget_name = 0x7f050004;

        public static int miku_card_widget_name = 0x7f050005;

        public static int music_widget_name = 0x7f050006;

        public static int preview_title = 0x7f050007;

        public static int widget_desktop_label = 0x7f050008;

        public static int widget_name = 0x7f050009;
    }

    public static final class style {
        private style() {
        }

        public static int ModuleCard = 0x7f060000;

        public static int ModuleStatus = 0x7f060001;

        public static int ModuleStatusAvailable = 0x7f060002;

        public static int ModuleTitle = 0x7f060003;

        public static int Theme_MikuWidget = 0x7f060004;
    }

    public static final class xml {
        private xml() {
        }

        public static int battery_widget_info = 0x7f070000;

        public static int calendar_widget_info = 0x7f070001;

        public static int clock_widget_info = 0x7f070002;

        public static int countdown_widget_info = 0x7f070003;

        public static int miku_card_widget_info = 0x7f070004;

        public static int music_widget_info = 0x7f070005;

        public static int network_security_config = 0x7f070006;

        public static int weather_widget_info = 0x7f070007;
    }
}
