package com.braverix;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int bg_btn_dark = 2130837506;
        public static int bg_btn_blue = 2130837505;
        public static int bg_btn_outline = 2130837507;
        public static int bg_btn_transparent = 2130837508;
        public static int bg_side_bar = 2130837515;
        public static int bg_menu_popup = 2130837514;
        public static int bg_menu_btn = 2130837511;
        public static int bg_menu_input = 2130837513;
        public static int bg_menu_cell = 2130837512;
        public static int bg_input = 2130837510;
        public static int bg_fab = 2130837509;
        public static int ic_launcher_background = 2130837516;
        public static int ic_launcher_foreground = 2130837517;
        public static int ic_launcher_monochrome = 2130837518;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131034112;
        public static int ic_launcher_round = 2131034113;
    }

    public static final class raw {
        private raw() {}
        public static int gpl3 = 2131099648;
    }

    public static final class id {
        private id() {}
        public static int calibView = 2130903102;
        public static int recordView = 2130903147;
        public static int btnCalib = 2130903048;
        public static int txtTitle = 2130903176;
        public static int txtLastMod = 2130903172;
        public static int txtCreated = 2130903169;
        public static int txtMusic = 2130903173;
        public static int txtImage = 2130903170;
        public static int editName = 2130903126;
        public static int editComposer = 2130903114;
        public static int editLevel = 2130903122;
        public static int editCharter = 2130903113;
        public static int btnPickMusic = 2130903082;
        public static int btnPickImage = 2130903081;
        public static int seekBar = 2130903152;
        public static int txtTime = 2130903175;
        public static int editBpm = 2130903111;
        public static int editBpmOffset = 2130903112;
        public static int editSpeed = 2130903127;
        public static int editDelay = 2130903115;
        public static int editVLines = 2130903128;
        public static int editHLines = 2130903118;
        public static int editLX = 2130903119;
        public static int editLY = 2130903120;
        public static int txtInfo = 2130903171;
        public static int bottomBar = 2130903040;
        public static int btnImport = 2130903065;
        public static int btnExport = 2130903056;
        public static int btnRetry = 2130903093;
        public static int sideBarRight = 2130903154;
        public static int btnPass1 = 2130903075;
        public static int btnPass2 = 2130903076;
        public static int btnPass3 = 2130903077;
        public static int btnPass4 = 2130903078;
        public static int btnSound = 2130903099;
        public static int btnNoteInfo = 2130903071;
        public static int btnFullMode = 2130903057;
        public static int btnEnterFx = 2130903054;
        public static int btnExitFx = 2130903055;
        public static int btnSave = 2130903095;
        public static int btnPause = 2130903080;
        public static int btnStart = 2130903100;
        public static int btnPlayer = 2130903087;
        public static int btnDetectBpm = 2130903052;
        public static int editAlpha = 2130903109;
        public static int txtCalibDesc = 2130903166;
        public static int txtCalibProgress = 2130903167;
        public static int txtCalibResult = 2130903168;
        public static int btnCalibrate = 2130903049;
        public static int btnCompat = 2130903050;
        public static int btnApplyAllText = 2130903045;
        public static int btnApply = 2130903044;
        public static int bpmMenuEdit = 2130903041;
        public static int bpmOffsetMenuEdit = 2130903042;
        public static int vLinesMenuEdit = 2130903177;
        public static int hLinesMenuEdit = 2130903129;
        public static int drawerPanel = 2130903106;
        public static int drawerList = 2130903105;
        public static int rightPanel = 2130903149;
        public static int rightPanelBody = 2130903150;
        public static int drawerDivider = 2130903104;
        public static int slideDivider = 2130903159;
        public static int linePanelGroup = 2130903131;
        public static int textAnimPanel = 2130903164;
        public static int noiseEditPanel = 2130903137;
        public static int lineEditPanel = 2130903130;
        public static int btnCopy = 2130903051;
        public static int btnPaste = 2130903079;
        public static int btnReverse = 2130903094;
        public static int btnOther = 2130903072;
        public static int btnOther2 = 2130903073;
        public static int btnDoubleHint = 2130903053;
        public static int btnSmooth = 2130903098;
        public static int btnUndo = 2130903101;
        public static int btnRedo = 2130903091;
        public static int btnQuick = 2130903088;
        public static int btnQuickOp = 2130903089;
        public static int btnNoiseVisible = 2130903069;
        public static int btnNoiseWarning = 2130903070;
        public static int btnNoiseKey = 2130903068;
        public static int noiseX = 2130903138;
        public static int noiseY = 2130903139;
        public static int speedEdit = 2130903161;
        public static int editLinePos = 2130903123;
        public static int editLineScale = 2130903124;
        public static int editLineSpeed = 2130903125;
        public static int editAngle = 2130903110;
        public static int editLayer = 2130903121;
        public static int editEnterMs = 2130903116;
        public static int editExitMs = 2130903117;
        public static int textAnimDivider = 2130903163;
        public static int coopDelayEdit = 2130903103;
        public static int scaleEdit = 2130903151;
        public static int txtSpeedLabel = 2130903174;
        public static int renderFpsEdit = 2130903148;
        public static int btnPinchZoom = 2130903083;
        public static int btnShowBars = 2130903096;
        public static int btnShowReverse = 2130903097;
        public static int slideStage = 2130903160;
        public static int sideBarRightPlay = 2130903155;
        public static int sideBarRightPlayTouch = 2130903156;
        public static int sideBarTouch = 2130903158;
        public static int sideBarRightTouch = 2130903157;
        public static int btnHideSideBars = 2130903064;
        public static int btnHideBars = 2130903063;
        public static int btnAutoScroll = 2130903046;
        public static int btnHRotate = 2130903062;
        public static int btnAi = 2130903043;
        public static int btnRestart = 2130903092;
        public static int btnBack = 2130903047;
        public static int playContent = 2130903141;
        public static int btnPlayManual = 2130903085;
        public static int btnLineHi = 2130903066;
        public static int btnLineText = 2130903067;
        public static int btnGhostFrame = 2130903058;
        public static int btnGhostPlace = 2130903059;
        public static int btnGhostShow = 2130903060;
        public static int btnOverlapFrame = 2130903074;
        public static int btnPlaceLines = 2130903084;
        public static int btnGrid = 2130903061;
        public static int btnPlayStart = 2130903086;
        public static int btnRealProcess = 2130903090;
        public static int playPage = 2130903145;
        public static int playBg = 2130903140;
        public static int playCover = 2130903142;
        public static int playList = 2130903143;
        public static int playListScroll = 2130903144;
        public static int menuScrim = 2130903135;
        public static int menuPanel = 2130903134;
        public static int menuGrid = 2130903133;
        public static int drawerScrim = 2130903107;
        public static int drawerScroll = 2130903108;
        public static int mainPage = 2130903132;
        public static int menuSpeedEdit = 2130903136;
        public static int playPageRoot = 2130903146;
        public static int sideBar = 2130903153;
        public static int tabBar = 2130903162;
        public static int topBar = 2130903165;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2130968577;
        public static int activity_record = 2130968578;
        public static int activity_calibration = 2130968576;
        public static int page_play = 2130968579;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131165184;
        public static int btn_pick_music = 2131165187;
        public static int btn_pick_image = 2131165186;
        public static int btn_start = 2131165188;
        public static int btn_calibrate = 2131165185;
        public static int label_bpm = 2131165196;
        public static int label_bpm_offset = 2131165197;
        public static int label_speed = 2131165205;
        public static int label_delay = 2131165200;
        public static int label_vlines = 2131165206;
        public static int label_hlines = 2131165201;
        public static int label_linepos = 2131165203;
        public static int label_level = 2131165202;
        public static int label_charter = 2131165198;
        public static int hint_name = 2131165195;
        public static int label_composer = 2131165199;
        public static int hint_composer = 2131165194;
        public static int msg_draft_saved = 2131165207;
        public static int msg_exported = 2131165209;
        public static int msg_export_fail = 2131165208;
        public static int calib_title = 2131165193;
        public static int calib_desc = 2131165190;
        public static int calib_done = 2131165191;
        public static int calib_apply = 2131165189;
        public static int calib_retry = 2131165192;
        public static int label_name = 2131165204;
        public static int title_setup = 2131165210;
    }

    public static final class color {
        private color() {}
        public static int menu_panel_dim = 2130771978;
        public static int menu_panel_bg = 2130771977;
        public static int menu_cell_bg = 2130771970;
        public static int menu_input_bg = 2130771975;
        public static int menu_btn_bg = 2130771968;
        public static int menu_btn_bg_pressed = 2130771969;
        public static int menu_header_bg = 2130771972;
        public static int menu_header_text = 2130771973;
        public static int menu_label_text = 2130771976;
        public static int menu_hint_text = 2130771974;
        public static int menu_divider = 2130771971;
    }

    public static final class style {
        private style() {}
        public static int Theme_BraveRix = 2131230730;
        public static int FieldLabel = 2131230721;
        public static int FieldInput = 2131230720;
        public static int MenuGroupHeader = 2131230727;
        public static int PassButton = 2131230728;
        public static int MenuCell = 2131230722;
        public static int MenuCellLabel = 2131230725;
        public static int MenuCellInput = 2131230724;
        public static int MenuCellValue = 2131230726;
        public static int MenuCellButton = 2131230723;
        public static int SmallButton = 2131230729;
    }
}
