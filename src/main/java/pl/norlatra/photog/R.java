package pl.norlatra.photog;

/** Resource ids owned by the main PhotoG app module. */
public final class R {
    private R() {}

    public static final class color {
        public static int accent = 2131034137;
        public static int accent_dim = 2131034138;
        public static int control_bg = 2131034179;
        public static int control_bg_active = 2131034180;
        public static int control_stroke = 2131034181;
        public static int control_stroke_active = 2131034182;
        public static int grid_line = 2131034229;
        public static int ic_launcher_background = 2131034232;
        public static int reticle = 2131034903;
        public static int scrim_none = 2131034906;
        public static int scrim_soft = 2131034907;
        public static int scrim_strong = 2131034908;
        public static int shutter_ring = 2131034913;
        public static int viewfinder_bottom = 2131034926;
        public static int viewfinder_scrim = 2131034927;
        public static int viewfinder_top = 2131034928;

        private color() {}
    }

    public static final class drawable {
        public static int bottom_scrim = 2131165308;
        public static int chip_background = 2131165317;
        public static int focus_reticle = 2131165342;
        public static int gallery_thumb_bg = 2131165343;
        public static int ic_aspect = 2131165347;
        public static int ic_flash = 2131165358;
        public static int ic_gallery = 2131165359;
        public static int ic_grid = 2131165360;
        public static int ic_switch_camera = 2131165376;
        public static int ic_settings = 2131165372;
        public static int ic_launcher_fg_lens = 2131165363;
        public static int ic_splash = 2131165373;
        public static int ic_surface_rail = 2131165374;
        public static int ic_surface_ring = 2131165375;
        public static int ic_timer = 2131165377;
        public static int mode_item_bg = 2131165401;
        public static int rail_bar_fill = 2131165455;
        public static int rail_bar_track = 2131165456;
        public static int ring_value_bg = 2131165457;
        public static int round_button_bg = 2131165458;
        public static int shutter_button = 2131165459;
        public static int slider_panel_bg = 2131165460;
        public static int top_scrim = 2131165464;
        public static int viewfinder_bg = 2131165465;

        private drawable() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int rail_row = 2131427437;

        private layout() {}
    }

    public static final class string {
        public static int timer_10 = 2131689739;
        public static int cap_video_4k = 2131689534;
        public static int cd_settings = 2131689539;
        public static int grant_permission = 2131689586;
        public static int recording_stopped = 2131689719;
        public static int viewfinder_hint = 2131689746;
        public static int cap_front_camera = 2131689529;
        public static int app_name = 2131689501;
        public static int cap_raw = 2131689533;
        public static int cd_timer = 2131689543;
        public static int cd_surface = 2131689541;
        public static int cd_switch_camera = 2131689542;
        public static int light_saved = 2131689591;
        public static int light_running = 2131689590;
        public static int cd_gallery = 2131689537;
        public static int cd_flash = 2131689536;
        public static int mic_permission_needed = 2131689633;
        public static int camera_error = 2131689526;
        public static int control_manual = 2131689570;
        public static int cd_shutter = 2131689540;
        public static int control_ev = 2131689567;
        public static int toggle_histogram = 2131689744;
        public static int aspect_11 = 2131689510;
        public static int aspect_43 = 2131689512;
        public static int control_wb = 2131689572;
        public static int flash_off = 2131689583;
        public static int control_shutter = 2131689571;
        public static int shutter_button = 2131689732;
        public static int cap_manual_wb = 2131689532;
        public static int cap_manual_focus = 2131689531;
        public static int cap_manual_exposure = 2131689530;
        public static int mode_light = 2131689634;
        public static int flash_on = 2131689584;
        public static int cap_flash = 2131689528;
        public static int toggle_grid = 2131689743;
        public static int control_iso = 2131689569;
        public static int menu_hdr = 2131689632;
        public static int timer_3 = 2131689740;
        public static int timer_off = 2131689741;
        public static int menu_ai_enhance = 2131689630;
        public static int toggle_flash = 2131689742;
        public static int menu_ai_live = 2131689631;
        public static int timelapse_saved = 2131689738;
        public static int cd_grid = 2131689538;
        public static int control_focus = 2131689568;
        public static int flip_camera = 2131689585;
        public static int toggle_raw = 2131689745;
        public static int cd_aspect = 2131689535;
        public static int flash_auto = 2131689582;
        public static int mode_photo = 2131689635;
        public static int control_auto = 2131689566;
        public static int mode_timelapse = 2131689636;
        public static int aspect_169 = 2131689511;
        public static int mode_video = 2131689637;
        public static int timelapse_running = 2131689737;
        public static int timelapse_interval = 2131689736;
        public static int saved_to_gallery = 2131689727;
        public static int camera_permission_needed = 2131689527;

        private string() {}
    }

    public static final class style {
        public static int Theme_PhotoG = 2131755642;
        public static int Widget_PhotoG_ModeItem = 2131756142;
        public static int Widget_PhotoG_TopToggle = 2131756144;
        public static int Widget_PhotoG_RoundIcon = 2131756143;
        public static int ControlChip = 2131755298;

        private style() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        private mipmap() {}
    }

    public static final class xml {
        public static int locales_config = 2131886082;

        private xml() {}
    }

    public static final class id {
        public static int recordTimer = 2131231135;
        public static int btnFlash = 2131230831;
        public static int btnSettings = 2131230833;
        public static int editorPanel = 2131230926;
        public static int editorTitle = 2131230928;
        public static int btnTimer = 2131230836;
        public static int rowValue = 2131231149;
        public static int shotBg = 2131231177;
        public static int autoButton = 2131230808;
        public static int compatContainer = 2131230863;
        public static int btnAspect = 2131230830;
        public static int viewfinder = 2131231284;
        public static int captureButton = 2131230841;
        public static int focusReticle = 2131230953;
        public static int editButton = 2131230923;
        public static int editorValue = 2131230929;
        public static int ringValue = 2131231145;
        public static int permissionText = 2131231125;
        public static int modeStrip = 2131231038;
        public static int gridOverlay = 2131230963;
        public static int rowFill = 2131231147;
        public static int histogramView = 2131230970;
        public static int modeVideo = 2131231039;
        public static int editorSlider = 2131230927;
        public static int ringGlyphs = 2131231144;
        public static int topBar = 2131231257;
        public static int btnGrid = 2131230832;
        public static int zoomReadout = 2131231298;
        public static int adContainer = 2131230791;
        public static int modePhoto = 2131231037;
        public static int ringDial = 2131231143;
        public static int permissionCard = 2131231124;
        public static int coffeeButton = 2131230860;
        public static int languageButton = 2131230997;
        public static int rowLabel = 2131231148;
        public static int railList = 2131231133;
        public static int btnSurface = 2131230834;
        public static int btnSwitchCamera = 2131230835;
        public static int viewfinderFrame = 2131231285;
        public static int permissionButton = 2131231123;

        private id() {}
    }
}
