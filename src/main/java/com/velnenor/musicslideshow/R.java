package com.velnenor.musicslideshow;

public final class R {

	public static final class anim {
		public static final int start_animation = 2130968576;
	}

	public static final class array {
		public static final int play_music_entries_list = 2131099648;
		public static final int theme_entries_list = 2131099649;
		public static final int select_folder_list = 2131099650;
	}

	public static final class attr {
	}

	public static final class bool {
		public static final int isTablet = 2131165184;
		public static final int ga_debug = 2131165185;
		public static final int ga_dryRun = 2131165186;
		public static final int ga_auto_activity_tracking = 2131165187;
		public static final int ga_anonymizeIp = 2131165188;
	}

	public static final class color {
		public static final int background_color = 2131230720;
	}

	public static final class dimen {
		public static final int mslideshow_play_pause_button_width = 2131296256;
		public static final int mslideshow_play_pause_button_height = 2131296257;
	}

	public static final class drawable {
		public static final int mslideshow_acttionbar_vol_off_icn = 2130837504;
		public static final int mslideshow_acttionbar_vol_on_icn = 2130837505;
		public static final int mslideshow_app_icon_icn = 2130837506;
		public static final int mslideshow_playview_pause_focused_icn = 2130837507;
		public static final int mslideshow_playview_pause_icn = 2130837508;
		public static final int mslideshow_playview_pause_pressed_icn = 2130837509;
		public static final int mslideshow_playview_pause_selector = 2130837510;
		public static final int mslideshow_playview_play_focused_icn = 2130837511;
		public static final int mslideshow_playview_play_icn = 2130837512;
		public static final int mslideshow_playview_play_pressed_icn = 2130837513;
		public static final int mslideshow_playview_play_selector = 2130837514;
	}

	public static final class id {
		public static final int mini_player = 2131623936;
		public static final int music = 2131623937;
		public static final int muisc_title = 2131623938;
		public static final int theme = 2131623939;
		public static final int slide_show_theme = 2131623940;
		public static final int play_pause_button = 2131623941;
		public static final int autoplay = 2131623942;
		public static final int face_detection_setting = 2131623943;
		public static final int information = 2131623944;
		public static final int action_button_volume = 2131623945;
	}

	public static final class integer {
		public static final int ga_sampleRate = 2131427328;
		public static final int ga_dispatchPeriod = 2131427329;
	}

	public static final class layout {
		public static final int miniplayer = 2130903040;
	}

	public static final class menu {
		public static final int action_bar_menu = 2131558400;
	}

	public static final class string {
		public static final int ga_api_key = 2131361792;
		public static final int mslideshow_show_settings_select_music_txt = 2131361793;
		public static final int mslideshow_dialog_select_music_title_txt = 2131361794;
		public static final int mslideshow_dialog_select_music_list_one_track_txt = 2131361795;
		public static final int mslideshow_dialog_select_music_list_playlist_txt = 2131361796;
		public static final int mslideshow_dialog_select_music_list_default_txt = 2131361797;
		public static final int mslideshow_show_settings_select_theme_txt = 2131361798;
		public static final int mslideshow_dialog_select_theme_title_txt = 2131361799;
		public static final int mslideshow_dialog_select_theme_list_simple_txt = 2131361800;
		public static final int mslideshow_dialog_select_theme_list_people_txt = 2131361801;
		public static final int mslideshow_show_op_information_txt = 2131361802;
		public static final int mslideshow_dialog_information_title_txt = 2131361803;
		public static final int mslideshow_dialog_information_msg_txt = 2131361804;
		public static final int mslideshow_toast_err_start_show_failed_txt = 2131361805;
		public static final int mslideshow_toast_err_current_music_unavailable_msg_txt = 2131361806;
		public static final int mslideshow_show_op_settings_txt = 2131361807;
		public static final int mslideshow_toast_err_analyze_ongoing_txt = 2131361808;
		public static final int mslideshow_dialog_err_phone_memory_full_title_txt = 2131361809;
		public static final int mslideshow_dialog_err_phone_memory_full_msg_txt = 2131361810;
		public static final int mslideshow_dialog_select_theme_list_3d_frames_txt = 2131361811;
		public static final int mslideshow_dialog_select_theme_list_fade_txt = 2131361812;
		public static final int mslideshow_toast_err_no_photos_found_txt = 2131361813;
		public static final int mslideshow_strings_dialog_progress_analyzing_title_txt = 2131361814;
		public static final int mslideshow_strings_dialog_progress_btn_play_txt = 2131361815;
		public static final int mslideshow_strings_dialog_progress_percent_done_txt = 2131361816;
		public static final int mslideshow_strings_dialog_progress_btn_later_txt = 2131361817;
		public static final int mslideshow_op_set_autoplay_txt = 2131361818;
		public static final int mslideshow_dialog_select_folder_list_camera_txt = 2131361819;
		public static final int mslideshow_dialog_information_autoplay_msg_txt = 2131361820;
		public static final int mslideshow_send_statistics_option = 2131361821;
		public static final int mslideshow_send_statistics_header = 2131361822;
		public static final int mslideshow_send_statistics_off_toast = 2131361823;
		public static final int mslideshow_send_statistics_info = 2131361824;
		public static final int mslideshow_send_statistics_negative = 2131361825;
		public static final int mslideshow_send_statistics_positive = 2131361826;
		public static final int mslideshow_dialog_information_autoplay_desc_txt = 2131361827;
		public static final int mslideshow_strings_photoanalyzer_is_disable_txt = 2131361828;
		public static final int mslideshow_strings_photoanalyzer_is_not_found_txt = 2131361829;
		public static final int mslideshow_strings_toast_err_enable_bg_analyze_txt = 2131361830;
		public static final int mslideshow_strings_dialog_photo_stand_folder_empty_title_txt = 2131361831;
		public static final int mslideshow_strings_dialog_photo_stand_folder_empty_text_txt = 2131361832;
		public static final int mslideshow_strings_show_op_face_detection_setting_txt = 2131361833;
		public static final int mslideshow_strings_dialog_select_folder_list_specific_txt = 2131361834;
		public static final int mslideshow_dialog_mute_guidance_msg_txt = 2131361835;
		public static final int mslideshow_actionbar_vol_help_txt = 2131361836;
		public static final int mslideshow_dialog_information_autoplay_desc_2_txt = 2131361837;
		public static final int mslideshow_application_name_txt = 2131361838;
		public static final int mslideshow_application_name_action_bar_txt = 2131361839;
		public static final int mslideshow_strings_folder_name_sensme_slideshow_txt = 2131361840;
		public static final int mslideshow_strings_dialog_select_folder_list_under_internal_memory_txt = 2131361841;
	}

	public static final class style {
		public static final int MusicSlideShowActivity = 2131492864;
		public static final int MusicSlideShow_ActionBar = 2131492865;
	}

	public static final class xml {
		public static final int initial_value = 2131034112;
	}
}
