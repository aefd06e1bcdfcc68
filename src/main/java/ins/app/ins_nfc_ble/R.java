package ins.app.ins_nfc_ble;

public final class R {

    private R() {
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int file_paths = 2131951618;
        public static int nfc_tech_filter = 2131951619;

        private xml() {
        }
    }

    public static final class style {
        public static int CustomOverflowMenuStyle = 2131820834;
        public static int Theme_INSNFCBLE = 2131821099;

        private style() {
        }
    }

    public static final class string {
        public static int add_to_black_list = 2131755035;
        public static int answer = 2131755037;
        public static int app_name = 2131755038;
        public static int app_version = 2131755039;
        public static int approach = 2131755041;
        public static int back = 2131755042;
        public static int bip = 2131755043;
        public static int ble = 2131755044;
        public static int ble_main_menu = 2131755045;
        public static int bluetooth_cancelled = 2131755046;
        public static int bluetooth_disabled = 2131755047;
        public static int bluetooth_enabled = 2131755048;
        public static int cancel = 2131755062;
        public static int connect = 2131755069;
        public static int connect_bdd = 2131755070;
        public static int connected = 2131755071;
        public static int connecting_text = 2131755072;
        public static int contains_invalid = 2131755073;
        public static int disconnect = 2131755076;
        public static int disconnected = 2131755077;
        public static int download_logs = 2131755078;
        public static int file_empty = 2131755085;
        public static int force_keep_alive = 2131755086;
        public static int force_localization_event = 2131755087;
        public static int force_push = 2131755088;
        public static int force_very_long_periodic_event_list = 2131755089;
        public static int invalid_format = 2131755094;
        public static int lock = 2131755096;
        public static int lockout = 2131755097;
        public static int logs = 2131755098;
        public static int lte_mode = 2131755099;
        public static int need_bluetooth = 2131755257;
        public static int need_gps = 2131755258;
        public static int new_seal_id = 2131755259;
        public static int nfc = 2131755260;
        public static int nfc_main_menu = 2131755261;
        public static int no_list = 2131755262;
        public static int not_add_to_black_list = 2131755263;
        public static int not_supported = 2131755265;
        public static int ok = 2131755267;
        public static int other = 2131755269;
        public static int padlock = 2131755270;
        public static int padlock_mode = 2131755271;
        public static int padlock_sn = 2131755272;
        public static int page = 2131755273;
        public static int pending = 2131755279;
        public static int plz_bluetooth = 2131755280;
        public static int plz_gps = 2131755281;
        public static int productType = 2131755282;
        public static int read_clover = 2131755285;
        public static int read_generic = 2131755286;
        public static int refresh = 2131755287;
        public static int refreshList = 2131755288;
        public static int refreshListsniffingOFF = 2131755289;
        public static int refreshListsniffingStart = 2131755290;
        public static int refreshListsniffingStop = 2131755291;
        public static int seal_id = 2131755292;
        public static int selected_contains_invalid = 2131755298;
        public static int selected_contains_no_sn = 2131755299;
        public static int selected_loaded = 2131755300;
        public static int sgp = 2131755301;
        public static int share_logs = 2131755302;
        public static int simple = 2131755305;
        public static int snDevice = 2131755306;
        public static int squiddy = 2131755307;
        public static int supervisor = 2131755309;
        public static int supervisorLockout = 2131755310;
        public static int toggle_black_off = 2131755314;
        public static int toggle_black_on = 2131755315;
        public static int toggle_liste_off = 2131755316;
        public static int toggle_liste_on = 2131755317;
        public static int toggle_sniffing_off = 2131755318;
        public static int toggle_sniffing_on = 2131755319;
        public static int tracer_cell = 2131755322;
        public static int unlock = 2131755323;
        public static int uptated_list = 2131755324;
        public static int userID = 2131755325;
        public static int version = 2131755326;
        public static int write_clover = 2131755327;
        public static int write_generic = 2131755328;

        private string() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {
        }
    }

    public static final class menu {
        public static int app_menu = 2131558400;
        public static int app_menu_nfc = 2131558401;
        public static int menu_liste = 2131558402;

        private menu() {
        }
    }

    public static final class layout {
        public static int activity_normal = 2131427356;
        public static int activity_supervisor = 2131427357;
        public static int connect_rights_layout = 2131427358;
        public static int default_layout = 2131427360;
        public static int list_item = 2131427378;
        public static int logs = 2131427379;
        public static int main_layout = 2131427385;
        public static int padlock_layout = 2131427438;
        public static int param_28 = 2131427439;
        public static int param_2d = 2131427440;
        public static int param_37 = 2131427441;
        public static int param_3d = 2131427442;
        public static int param_60 = 2131427443;
        public static int param_7d = 2131427444;
        public static int param_7e = 2131427445;
        public static int param_7f = 2131427446;
        public static int param_c2 = 2131427447;
        public static int param_df = 2131427448;
        public static int param_f4 = 2131427449;
        public static int read_param = 2131427450;
        public static int select_device_layout = 2131427451;
        public static int send_user_frame = 2131427455;
        public static int sgp_layout = 2131427456;
        public static int squiddy_layout = 2131427457;
        public static int tracer_cell_layout = 2131427459;
        public static int version = 2131427460;
        public static int write_param = 2131427461;

        private layout() {
        }
    }

    public static final class id {
        public static int AnswerSimple = 2131230721;
        public static int AnswerSupervisor = 2131230722;
        public static int BLE_menu = 2131230723;
        public static int BlackSwitch = 2131230726;
        public static int CancelSimple = 2131230728;
        public static int CancelSupervisor = 2131230729;
        public static int ConnectBDD = 2131230730;
        public static int EncryptionSupervisor = 2131230731;
        public static int FW_number = 2131230733;
        public static int FW_version = 2131230734;
        public static int Layout1 = 2131230735;
        public static int Layout2 = 2131230736;
        public static int Layout4 = 2131230737;
        public static int LinearLayoutCMDSimple = 2131230738;
        public static int LinearLayoutCMDSupervisor = 2131230739;
        public static int LockSimple = 2131230740;
        public static int LockSupervisor = 2131230741;
        public static int LogsDownload = 2131230742;
        public static int LogsShare = 2131230743;
        public static int LogsView = 2131230744;
        public static int MainMenu = 2131230746;
        public static int ModeSimple = 2131230747;
        public static int ModeSupervisor = 2131230748;
        public static int NFC_menu = 2131230749;
        public static int New_Seal_ID = 2131230751;
        public static int RUN = 2131230752;
        public static int ReadClover = 2131230753;
        public static int ReadGeneric = 2131230754;
        public static int SNSimple = 2131230759;
        public static int SNSupervisor = 2131230760;
        public static int STANDBY = 2131230761;
        public static int Seal_ID = 2131230763;
        public static int Simple = 2131230764;
        public static int Supervisor = 2131230765;
        public static int SupervisorLock = 2131230766;
        public static int UnlockSimple = 2131230769;
        public static int UnlockSupervisor = 2131230770;
        public static int Version = 2131230771;
        public static int WriteClover = 2131230772;
        public static int WriteGeneric = 2131230773;
        public static int add_black_default = 2131230831;
        public static int add_black_padlock = 2131230832;
        public static int add_black_sgp = 2131230833;
        public static int add_black_squiddy = 2131230834;
        public static int answerDefault = 2131230843;
        public static int answerPadlock = 2131230844;
        public static int answerSquiddy = 2131230845;
        public static int answersgp = 2131230846;
        public static int buttonLogs = 2131230867;
        public static int checkOther = 2131230881;
        public static int checkPadlock = 2131230882;
        public static int checkSGP = 2131230883;
        public static int checkSquiddy = 2131230884;
        public static int checkTracerCell = 2131230885;
        public static int cmd = 2131230895;
        public static int confb0 = 2131230899;
        public static int confb1 = 2131230900;
        public static int confb2 = 2131230901;
        public static int confb3 = 2131230902;
        public static int confb4 = 2131230903;
        public static int confb5 = 2131230904;
        public static int confb6 = 2131230905;
        public static int confb7 = 2131230906;
        public static int connectLayout = 2131230908;
        public static int connectionStateDefault = 2131230909;
        public static int connectionStatePadlock = 2131230910;
        public static int connectionStateSquiddy = 2131230911;
        public static int connectionStatesgp = 2131230912;
        public static int controlB20sgp = 2131230920;
        public static int controlBlackDefault = 2131230921;
        public static int controlBlackPadlock = 2131230922;
        public static int controlBlackSquiddy = 2131230923;
        public static int controlBlacksgp = 2131230924;
        public static int controlConnectDefault = 2131230925;
        public static int controlConnectPadlock = 2131230926;
        public static int controlConnectSquiddy = 2131230927;
        public static int controlConnectsgp = 2131230928;
        public static int controlCustomsgp = 2131230929;
        public static int controlDisconnectDefault = 2131230930;
        public static int controlDisconnectPadlock = 2131230931;
        public static int controlDisconnectSquiddy = 2131230932;
        public static int controlDisconnectsgp = 2131230933;
        public static int controlForcesgp = 2131230934;
        public static int controlLTEsgp = 2131230935;
        public static int controlLockPadlock = 2131230936;
        public static int controlLockSquiddy = 2131230937;
        public static int controlUnlockPadlock = 2131230938;
        public static int controlVersionDefault = 2131230939;
        public static int controlVersionPadlock = 2131230940;
        public static int controlVersionSquiddy = 2131230941;
        public static int controlVersionsgp = 2131230942;
        public static int customCMD = 2131230949;
        public static int downloadLogs = 2131230972;
        public static int editTextTextMultiLineLogs = 2131230987;
        public static int filterLayout1 = 2131231005;
        public static int filterLayout2 = 2131231006;
        public static int forceKeepAlive = 2131231015;
        public static int forceLocalizationEvent = 2131231016;
        public static int forceVeryLong = 2131231017;
        public static int frameLayout = 2131231020;
        public static int frameLayoutLogs = 2131231021;
        public static int frameLayoutToolbar = 2131231022;
        public static int layoutCustom = 2131231061;
        public static int linearLayoutLogs = 2131231068;
        public static int linearLayoutMain = 2131231069;
        public static int linearLayoutSimple = 2131231070;
        public static int linearLayoutSupervisor = 2131231071;
        public static int listeSwitch = 2131231074;
        public static int loadingSimple = 2131231075;
        public static int loadingSupervisor = 2131231076;
        public static int logoLogs = 2131231077;
        public static int logoMain = 2131231078;
        public static int logoSimple = 2131231079;
        public static int logoSupervisor = 2131231080;
        public static int main = 2131231082;
        public static int mainBtn = 2131231083;
        public static int main_displaySimple = 2131231084;
        public static int main_displaySupervisor = 2131231085;
        public static int main_layout = 2131231086;
        public static int param_28_choice = 2131231186;
        public static int param_2D_choice = 2131231187;
        public static int param_2D_choice_unit = 2131231188;
        public static int param_37_choice = 2131231189;
        public static int param_3D_choice = 2131231190;
        public static int param_3D_choice_unit = 2131231191;
        public static int param_60_choice_accConfig = 2131231192;
        public static int param_60_choice_cont_delay = 2131231193;
        public static int param_60_choice_duration = 2131231194;
        public static int param_60_choice_on_delay = 2131231195;
        public static int param_60_choice_start_delay = 2131231196;
        public static int param_60_choice_stop_delay = 2131231197;
        public static int param_60_choice_swt_nm = 2131231198;
        public static int param_60_choice_threshold = 2131231199;
        public static int param_60_choice_ts_dec = 2131231200;
        public static int param_60_choice_ts_inc = 2131231201;
        public static int param_60_choice_ts_v_th = 2131231202;
        public static int param_7D_choice_detect = 2131231203;
        public static int param_7D_choice_duration = 2131231204;
        public static int param_7D_choice_end = 2131231205;
        public static int param_7D_choice_threshold = 2131231206;
        public static int param_7E_choice_duration = 2131231207;
        public static int param_7E_choice_threshold = 2131231208;
        public static int param_7F_choice_duration = 2131231209;
        public static int param_7F_choice_threshold = 2131231210;
        public static int param_C2_choice_HDOP = 2131231211;
        public static int param_C2_choice_Timeout = 2131231212;
        public static int param_DF_choice_consecutive_lte = 2131231213;
        public static int param_DF_choice_consecutive_lwm2m = 2131231214;
        public static int param_DF_choice_long_lte = 2131231215;
        public static int param_DF_choice_long_lwm2m = 2131231216;
        public static int param_DF_choice_standard_lte = 2131231217;
        public static int param_DF_choice_standard_lwm2m = 2131231218;
        public static int param_F4_choice_loc_timeout = 2131231219;
        public static int param_F4_choice_loc_valid_delay = 2131231220;
        public static int param_F4_choice_max_wifi = 2131231221;
        public static int param_F4_choice_min_wifi = 2131231222;
        public static int productType = 2131231237;
        public static int progressBarSimple = 2131231238;
        public static int progressBarSupervisor = 2131231239;
        public static int pwd = 2131231242;
        public static int pwdLayout = 2131231243;
        public static int read_param_choice = 2131231246;
        public static int saveListe = 2131231256;
        public static int selectBLE = 2131231277;
        public static int selectDeviceList = 2131231278;
        public static int selectDeviceRefresh = 2131231279;
        public static int selectNFC = 2131231280;
        public static int send_user_frame = 2131231284;
        public static int settingsButton = 2131231285;
        public static int settingsSwitch = 2131231286;
        public static int shareLogs = 2131231287;
        public static int snDevice = 2131231298;
        public static int snDeviceLayout = 2131231299;
        public static int sniffingSwitch = 2131231304;
        public static int subtitleMain = 2131231328;
        public static int textFile = 2131231347;
        public static int textViewItem = 2131231352;
        public static int titleMain = 2131231365;
        public static int toolbar = 2131231368;
        public static int toolbarLogs = 2131231369;
        public static int toolbarSimple = 2131231370;
        public static int toolbarSupervisor = 2131231371;
        public static int toolbar_default = 2131231372;
        public static int toolbar_padlock = 2131231373;
        public static int toolbar_sgp = 2131231374;
        public static int toolbar_squiddy = 2131231375;
        public static int user = 2131231395;
        public static int userID = 2131231396;
        public static int versionAPP = 2131231397;
        public static int write_param_choice = 2131231415;

        private id() {
        }
    }

    public static final class drawable {
        public static int action_button_shape = 2131165304;
        public static int border_linear_layout_param_60 = 2131165307;
        public static int border_linear_layout_params = 2131165308;
        public static int btn_refresh = 2131165317;
        public static int button_shape = 2131165318;
        public static int connect_button_shape = 2131165319;
        public static int custom_action_button_shape = 2131165320;
        public static int disconnect_button_shape = 2131165326;
        public static int ic_add_black_list = 2131165327;
        public static int ic_launcher_background = 2131165338;
        public static int ic_launcher_foreground = 2131165339;
        public static int ic_settings = 2131165348;
        public static int ic_settings_back = 2131165349;
        public static int loading_notif = 2131165351;
        public static int logo = 2131165352;
        public static int logo_banner = 2131165353;
        public static int main_menu_button = 2131165365;
        public static int nfc = 2131165414;
        public static int popup_background = 2131165428;
        public static int send_user_frame = 2131165429;

        private drawable() {
        }
    }

    public static final class color {
        public static int background_ineo = 2131034143;
        public static int black = 2131034146;
        public static int button_ineo = 2131034153;
        public static int colorPrimary = 2131034162;
        public static int color_ineo_1 = 2131034163;
        public static int color_ineo_2 = 2131034164;
        public static int greenConnect = 2131034211;
        public static int ineo = 2131034214;
        public static int ineo_dark_blue = 2131034215;
        public static int ineo_dark_blue_ = 2131034216;
        public static int navy = 2131034871;
        public static int padlock = 2131034874;
        public static int purple_200 = 2131034883;
        public static int purple_500 = 2131034884;
        public static int purple_700 = 2131034885;
        public static int pwdColor = 2131034886;
        public static int redDisconnect = 2131034887;
        public static int sgp = 2131034894;
        public static int squiddy = 2131034895;
        public static int teal_200 = 2131034902;
        public static int teal_700 = 2131034903;
        public static int toolbox_ineo = 2131034904;
        public static int toolbox_txt_ineo = 2131034905;
        public static int tracerCell = 2131034908;
        public static int transparent = 2131034909;
        public static int txt_liste = 2131034910;
        public static int white = 2131034913;

        private color() {
        }
    }
}
