package top.melvania.jingzhao;

public final class R {
    public static final class string {
        public static final int app_name = 2131099648;
        public static final int logout_confirm_title = 2131099678;
        public static final int logout_confirm_subtitle = 2131099677;
        public static final int logout_confirm_icon_description = 2131099674;
        public static final int cloud_drive_title = 2131099660;
        public static final int cloud_drive_subtitle = 2131099659;
        public static final int cloud_drive_icon_description = 2131099656;
        public static final int cloud_drive_message = 2131099658;
        public static final int cloud_drive_app_note = 2131099654;
        public static final int cloud_drive_browser_note = 2131099655;
        public static final int web_confirm_title = 2131099697;
        public static final int web_confirm_subtitle = 2131099696;
        public static final int web_confirm_icon_description = 2131099694;
        public static final int web_confirm_default_message = 2131099693;
        public static final int web_confirm_note = 2131099695;
        public static final int logout_confirm_message = 2131099675;
        public static final int logout_confirm_note = 2131099676;
        public static final int cancel = 2131099653;
        public static final int logout_confirm_action = 2131099673;
        public static final int cloud_drive_link_copied = 2131099657;
        public static final int web_confirm_action = 2131099692;
        public static final int logout_not_ready = 2131099679;
        public static final int open = 2131099680;
        public static final int retry = 2131099688;
        public static final int splash_icon_description = 2131099690;
        public static final int splash_content_description = 2131099689;
        public static final int error_title = 2131099668;
        public static final int error_network = 2131099666;
        public static final int error_ssl = 2131099667;
        public static final int error_http = 2131099665;
        public static final int unsafe_link_blocked = 2131099691;
        public static final int external_open_failed = 2131099669;
        public static final int download_permission_denied = 2131099663;
        public static final int download_started = 2131099664;
        public static final int download_failed = 2131099662;
        public static final int download_description = 2131099661;
        public static final int file_picker_failed = 2131099670;
        public static final int poster_save_failed = 2131099682;
        public static final int poster_share_failed = 2131099686;
        public static final int poster_share_chooser = 2131099685;
        public static final int poster_action_failed = 2131099681;
        public static final int poster_saved = 2131099684;
        public static final int poster_too_large = 2131099687;
        public static final int poster_save_permission_denied = 2131099683;
        public static final int calendar_widget_name = 2131099652;
        public static final int calendar_widget_description = 2131099651;
        public static final int buddhist_calendar_widget_name = 2131099650;
        public static final int buddhist_calendar_widget_description = 2131099649;
        public static final int liuren_widget_name = 2131099672;
        public static final int liuren_widget_description = 2131099671;
    }

    public static final class drawable {
        public static final int buddhist_widget_preview = 2130837504;
        public static final int ic_launcher_foreground = 2130837505;
        public static final int ic_notification = 2130837506;
        public static final int liuren_widget_preview = 2130837507;
        public static final int splash_window = 2130837508;
        public static final int widget_calendar_background = 2130837509;
        public static final int widget_calendar_event_chip = 2130837510;
        public static final int widget_calendar_event_chip_gold = 2130837511;
        public static final int widget_calendar_event_chip_green = 2130837512;
        public static final int widget_calendar_event_chip_pink = 2130837513;
        public static final int widget_calendar_event_chip_purple = 2130837514;
        public static final int widget_calendar_event_well = 2130837515;
        public static final int widget_calendar_info_capsule = 2130837516;
        public static final int widget_preview = 2130837517;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131034112;
        public static final int ic_launcher_round = 2131034113;
    }

    public static final class layout {
        public static final int widget_calendar = 2130968576;
        public static final int widget_calendar_preview = 2130968577;
        public static final int widget_liuren = 2130968578;
    }

    public static final class id {
        public static final int calendar_widget_daoji = 2130903040;
        public static final int calendar_widget_event_1a = 2130903041;
        public static final int calendar_widget_event_1b = 2130903042;
        public static final int calendar_widget_event_2a = 2130903043;
        public static final int calendar_widget_event_2b = 2130903044;
        public static final int calendar_widget_event_center = 2130903045;
        public static final int calendar_widget_event_center_1 = 2130903046;
        public static final int calendar_widget_event_center_2 = 2130903047;
        public static final int calendar_widget_event_pair_1 = 2130903048;
        public static final int calendar_widget_event_pair_2 = 2130903049;
        public static final int calendar_widget_event_rows = 2130903050;
        public static final int calendar_widget_event_single_1 = 2130903051;
        public static final int calendar_widget_event_single_2 = 2130903052;
        public static final int calendar_widget_event_wide_1 = 2130903053;
        public static final int calendar_widget_event_wide_2 = 2130903054;
        public static final int calendar_widget_lunar = 2130903055;
        public static final int calendar_widget_month = 2130903056;
        public static final int calendar_widget_month_label = 2130903057;
        public static final int calendar_widget_root = 2130903058;
        public static final int liuren_widget_chart = 2130903059;
        public static final int liuren_widget_hint = 2130903060;
        public static final int liuren_widget_root = 2130903061;
    }

    public static final class color {
        public static final int cinnabar = 2130771968;
        public static final int cinnabar_dark = 2130771969;
        public static final int dialog_border = 2130771970;
        public static final int dialog_panel = 2130771971;
        public static final int icon_cream = 2130771972;
        public static final int icon_light_line = 2130771973;
        public static final int icon_moon = 2130771974;
        public static final int icon_pine = 2130771975;
        public static final int icon_warm_gold = 2130771976;
        public static final int ink = 2130771977;
        public static final int muted = 2130771978;
        public static final int page_background = 2130771979;
        public static final int surface = 2130771980;
        public static final int system_accent = 2130771981;
        public static final int system_progress = 2130771982;
        public static final int system_surface = 2130771983;
    }

    public static final class style {
        public static final int AppTheme = 2131165184;
    }

    public static final class xml {
        public static final int buddhist_calendar_widget_info = 2131230720;
        public static final int calendar_widget_info = 2131230721;
        public static final int liuren_widget_info = 2131230722;
        public static final int network_security_config = 2131230723;
    }
}
