package com.lt.lpee;

public final class R
{
	private R()
	{
	}

	public static final class drawable
	{
		private drawable()
		{
		}

		public static int ic_notification = 2131165356;
	}

	public static final class mipmap
	{
		private mipmap()
		{
		}

		public static int ic_launcher = 2131558400;

		public static int ic_launcher_round = 2131558401;
	}

	public static final class string
	{
		private string()
		{
		}

		public static int about = 2131689499;

		public static int about_title = 2131689501;

		public static int account = 2131689502;

		public static int account_info = 2131689503;

		public static int account_label = 2131689504;

		public static int account_security = 2131689506;

		public static int account_security_title = 2131689507;

		public static int add_friend = 2131689509;

		public static int add_image = 2131689510;

		public static int adding = 2131689511;

		public static int album = 2131689512;

		public static int all_rights_reserved = 2131689514;

		public static int app_intro = 2131689516;

		public static int app_name = 2131689517;

		public static int auto_scan = 2131689519;

		public static int back = 2131689520;

		public static int bind_email = 2131689521;

		public static int bind_phone = 2131689522;

		public static int block_him = 2131689523;

		public static int block_his_posts = 2131689524;

		public static int cache_cleared = 2131689532;

		public static int cache_size = 2131689533;

		public static int calculating = 2131689534;

		public static int camera_permission_desc = 2131689543;

		public static int cancel = 2131689544;

		public static int change_failed = 2131689545;

		public static int change_password = 2131689546;

		public static int change_password_title = 2131689550;

		public static int chat = 2131689554;

		public static int clear_cache = 2131689558;

		public static int clear_failed = 2131689560;

		public static int close = 2131689562;

		public static int comment = 2131689565;

		public static int comment_failed = 2131689566;

		public static int comment_send = 2131689567;

		public static int confirm = 2131689586;

		public static int confirm_failed = 2131689587;

		public static int confirm_new_password = 2131689588;

		public static int contacts = 2131689591;

		public static int contacts_count = 2131689592;

		public static int copyright = 2131689596;

		public static int create = 2131690065;

		public static int create_conversation_failed = 2131689597;

		public static int create_group = 2131689598;

		public static int create_group_failed = 2131689599;

		public static int dark_mode = 2131689601;

		public static int delete = 2131689611;

		public static int device_count = 2131689612;

		public static int device_management = 2131689613;

		public static int disabled = 2131689614;

		public static int discover = 2131689615;

		public static int document = 2131689617;

		public static int enabled = 2131689622;

		public static int favorites = 2131689635;

		public static int feature_cache = 2131689636;

		public static int feature_cache_desc = 2131689637;

		public static int feature_dark_mode = 2131689638;

		public static int feature_dark_mode_desc = 2131689639;

		public static int feature_developing = 2131689640;

		public static int feature_group = 2131689641;

		public static int feature_group_desc = 2131689642;

		public static int feature_im = 2131689643;

		public static int feature_im_desc = 2131689644;

		public static int feature_yaochi = 2131689645;

		public static int feature_yaochi_desc = 2131689646;

		public static int features = 2131689647;

		public static int files = 2131689650;

		public static int fill_all_fields = 2131689651;

		public static int flash_off = 2131689652;

		public static int flash_on = 2131689653;

		public static int font_extra_large = 2131689654;

		public static int font_large = 2131689655;

		public static int font_size = 2131689656;

		public static int font_size_dialog_title = 2131689657;

		public static int font_size_large = 2131689658;

		public static int font_size_medium = 2131689659;

		public static int font_size_small = 2131689660;

		public static int font_size_xlarge = 2131689661;

		public static int font_small = 2131689662;

		public static int font_standard = 2131689663;

		public static int friend_added = 2131689665;

		public static int friend_verification = 2131689666;

		public static int games = 2131689667;

		public static int general = 2131689668;

		public static int grant_permission = 2131689669;

		public static int group_chat = 2131689670;

		public static int has_account_login = 2131689672;

		public static int hide_password = 2131689675;

		public static int hours_ago = 2131689676;

		public static int image = 2131689678;

		public static int image_upload_failed = 2131689680;

		public static int input_hint = 2131689683;

		public static int just_now = 2131689686;

		public static int language = 2131689687;

		public static int like = 2131689696;

		public static int load_moments_failed = 2131689697;

		public static int login = 2131689700;

		public static int login_btn = 2131689701;

		public static int login_confirmed = 2131689702;

		public static int login_devices = 2131689703;

		public static int login_failed = 2131689704;

		public static int login_title = 2131689708;

		public static int logout = 2131689709;

		public static int lpee_chat = 2131689712;

		public static int lpee_version = 2131689713;

		public static int lt_secure_im = 2131689714;

		public static int me = 2131689809;

		public static int me_title = 2131689810;

		public static int mini_programs = 2131689812;

		public static int minutes_ago = 2131689813;

		public static int modifying = 2131689814;

		public static int moments_etc = 2131689816;

		public static int more = 2131689817;

		public static int my_album = 2131689881;

		public static int my_favorites = 2131689883;

		public static int my_files = 2131689884;

		public static int nearby = 2131689890;

		public static int need_camera_permission = 2131689891;

		public static int need_record_permission = 2131689892;

		public static int need_verification = 2131689893;

		public static int network_error = 2131689894;

		public static int new_password = 2131689896;

		public static int nickname = 2131689898;

		public static int nickname_hint = 2131689900;

		public static int nickname_label = 2131689901;

		public static int no_account_register = 2131689902;

		public static int no_chat_records = 2131689903;

		public static int no_contacts = 2131689905;

		public static int no_contacts_to_group = 2131689906;

		public static int no_messages = 2131689907;

		public static int no_moments = 2131689908;

		public static int not_bound = 2131689911;

		public static int not_set = 2131689913;

		public static int notifications = 2131689914;

		public static int offline = 2131689917;

		public static int old_password = 2131689919;

		public static int online = 2131689922;

		public static int operation_failed = 2131689924;

		public static int other = 2131689925;

		public static int password_changed = 2131689926;

		public static int password_hint = 2131689928;

		public static int password_label = 2131689929;

		public static int password_min_length = 2131689930;

		public static int password_not_match = 2131689932;

		public static int password_same_as_old = 2131689933;

		public static int phone_hint = 2131689940;

		public static int play = 2131689944;

		public static int post = 2131689945;

		public static int post_failed = 2131689946;

		public static int privacy = 2131689947;

		public static int publish = 2131689949;

		public static int read = 2131689958;

		public static int receive_notifications = 2131689960;

		public static int register = 2131689962;

		public static int register_btn = 2131689963;

		public static int register_failed = 2131689964;

		public static int rescan = 2131689971;

		public static int scan = 2131689975;

		public static int scan_hint = 2131689977;

		public static int scan_title = 2131689981;

		public static int search = 2131689982;

		public static int search_results = 2131689986;

		public static int search_user = 2131689987;

		public static int security_settings = 2131689992;

		public static int select_group_members = 2131689994;

		public static int send = 2131689996;

		public static int send_message = 2131689998;

		public static int sent = 2131689999;

		public static int settings = 2131690000;

		public static int settings_title = 2131690001;

		public static int shake = 2131690002;

		public static int shopping = 2131690004;

		public static int show_password = 2131690005;

		public static int simplified_chinese = 2131690008;

		public static int sound = 2131690009;

		public static int start_chat = 2131690066;

		public static int storage = 2131690011;

		public static int storage_dialog_title = 2131690012;

		public static int switch_to_login = 2131690016;

		public static int switch_to_register = 2131690017;

		public static int upload_failed = 2131690034;

		public static int user = 2131690035;

		public static int user_id = 2131690036;

		public static int user_not_found = 2131690037;

		public static int username = 2131690038;

		public static int username_label = 2131690039;

		public static int version = 2131690040;

		public static int vibration = 2131690042;

		public static int video = 2131690043;

		public static int video_channel = 2131690046;

		public static int voice = 2131690047;

		public static int website_logged_in = 2131690051;

		public static int write_comment = 2131690052;

		public static int write_something = 2131690053;

		public static int yaochi = 2131690055;

		public static int yaochi_title = 2131690062;

		public static int yesterday = 2131690064;
	}

	public static final class style
	{
		private style()
		{
		}

		public static int Theme_Lpee = 2131755562;
	}

	public static final class xml
	{
		private xml()
		{
		}

		public static int file_paths = 2131886080;
	}
}
