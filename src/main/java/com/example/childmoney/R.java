package com.example.childmoney;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static int duration_units = 0x7f030000;

        public static int frequency_options = 0x7f030001;

        public static int gender_options = 0x7f030002;

        public static int goal_types = 0x7f030003;
    }

    public static final class color {
        private color() {}

        public static int black = 0x7f060021;

        public static int purple_200 = 0x7f0602fc;

        public static int purple_500 = 0x7f0602fd;

        public static int purple_700 = 0x7f0602fe;

        public static int teal_200 = 0x7f06030b;

        public static int teal_700 = 0x7f06030c;

        public static int white = 0x7f06030f;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_action_icon_expense = 0x7f08007a;

        public static int bg_action_icon_income = 0x7f08007b;

        public static int bg_badge_grey = 0x7f08007c;

        public static int bg_badge_orange = 0x7f08007d;

        public static int bg_badge_red = 0x7f08007e;

        public static int bg_box_expense = 0x7f08007f;

        public static int bg_box_income = 0x7f080080;

        public static int bg_button_deposit = 0x7f080081;

        public static int bg_button_green = 0x7f080082;

        public static int bg_button_green_pill = 0x7f080083;

        public static int bg_button_grey = 0x7f080084;

        public static int bg_button_light_green = 0x7f080085;

        public static int bg_button_orange = 0x7f080086;

        public static int bg_button_outline_green = 0x7f080087;

        public static int bg_button_red = 0x7f080088;

        public static int bg_button_white = 0x7f080089;

        public static int bg_button_withdraw = 0x7f08008a;

        public static int bg_card_input = 0x7f08008b;

        public static int bg_card_main = 0x7f08008c;

        public static int bg_card_white = 0x7f08008d;

        public static int bg_card_white_rounded = 0x7f08008e;

        public static int bg_chat_bubble_me = 0x7f08008f;

        public static int bg_chat_bubble_other = 0x7f080090;

        public static int bg_circle_gray_light = 0x7f080091;

        public static int bg_circle_green_light = 0x7f080092;

        public static int bg_circle_grey = 0x7f080093;

        public static int bg_circle_icon_expense = 0x7f080094;

        public static int bg_circle_icon_income = 0x7f080095;

        public static int bg_circle_orange_light = 0x7f080096;

        public static int bg_circle_white = 0x7f080097;

        public static int bg_circle_white_alpha = 0x7f080098;

        public static int bg_completed_badge = 0x7f080099;

        public static int bg_dashed_border = 0x7f08009a;

        public static int bg_edittext_rounded = 0x7f08009b;

        public static int bg_expense_box = 0x7f08009c;

        public static int bg_income_box = 0x7f08009d;

        public static int bg_insight_green = 0x7f08009e;

        public static int bg_insight_orange = 0x7f08009f;

        public static int bg_interest_card = 0x7f0800a0;

        public static int bg_main_card_gradient = 0x7f0800a1;

        public static int bg_main_card_green = 0x7f0800a2;

        public static int bg_progress_goal_overall = 0x7f0800a3;

        public static int bg_progress_horizontal = 0x7f0800a4;

        public static int bg_progress_horizontal_white = 0x7f0800a5;

        public static int bg_rounded_green_icon = 0x7f0800a6;

        public static int bg_tab_expense_selected = 0x7f0800a7;

        public static int bg_tab_income_selected = 0x7f0800a8;

        public static int bg_tab_selected = 0x7f0800a9;

        public static int bg_tabs_container = 0x7f0800aa;

        public static int bg_tag_selector_expense = 0x7f0800ab;

        public static int bg_tag_selector_income = 0x7f0800ac;

        public static int bg_top_bar_border = 0x7f0800ad;

        public static int circle_bg_blue = 0x7f0800b6;

        public static int circle_bg_green = 0x7f0800b7;

        public static int circle_bg_red = 0x7f0800b8;

        public static int divider_horizontal_white = 0x7f0800be;

        public static int divider_vertical_gray = 0x7f0800bf;

        public static int ic_add_circle = 0x7f0800c0;

        public static int ic_agreement = 0x7f0800c1;

        public static int ic_arrow_in = 0x7f0800c3;

        public static int ic_arrow_out = 0x7f0800c4;

        public static int ic_award = 0x7f0800c5;

        public static int ic_back_arrow = 0x7f0800c6;

        public static int ic_bag = 0x7f0800c7;

        public static int ic_bell = 0x7f0800c8;

        public static int ic_chart = 0x7f0800cf;

        public static int ic_check_circle = 0x7f0800d0;

        public static int ic_chevron_right = 0x7f0800d1;

        public static int ic_delete_outline = 0x7f0800d4;

        public static int ic_dots = 0x7f0800d5;

        public static int ic_edit_outline = 0x7f0800d6;

        public static int ic_feedback = 0x7f0800d7;

        public static int ic_filter = 0x7f0800d8;

        public static int ic_gift = 0x7f0800d9;

        public static int ic_heart = 0x7f0800da;

        public static int ic_home = 0x7f0800db;

        public static int ic_launcher_background = 0x7f0800dd;

        public static int ic_launcher_foreground = 0x7f0800de;

        public static int ic_lollipop = 0x7f0800df;

        public static int ic_medal_star = 0x7f0800e3;

        public static int ic_money_bag = 0x7f0800e4;

        public static int ic_pencil = 0x7f0800e9;

        public static int ic_piggy = 0x7f0800ea;

        public static int ic_play = 0x7f0800eb;

        public static int ic_privacy = 0x7f0800ec;

        public static int ic_send = 0x7f0800ee;

        public static int ic_settings = 0x7f0800ef;

        public static int ic_settings_gear = 0x7f0800f0;

        public static int ic_snack = 0x7f0800f1;

        public static int ic_sparkle = 0x7f0800f2;

        public static int ic_target = 0x7f0800f3;

        public static int ic_toy = 0x7f0800f4;

        public static int ic_trend_down = 0x7f0800f5;

        public static int ic_trend_up = 0x7f0800f6;

        public static int ic_trophy = 0x7f0800f7;

        public static int ic_user = 0x7f0800f8;

        public static int ic_version = 0x7f0800f9;

        public static int ic_vip_diamond = 0x7f0800fa;

        public static int ic_wallet_green = 0x7f0800fb;

        public static int ic_wechat = 0x7f0800fc;
    }

    public static final class id {
        private id() {}

        public static int action_settings = 0x7f090040;

        public static int balanceDivider = 0x7f090052;

        public static int barChart = 0x7f090053;

        public static int bottomNav = 0x7f09005a;

        public static int btnAccelerate = 0x7f090061;

        public static int btnAdd = 0x7f090062;

        public static int btnAddGoal = 0x7f090063;

        public static int btnAddNewTag = 0x7f090064;

        public static int btnAddProduct = 0x7f090065;

        public static int btnAddTask = 0x7f090066;

        public static int btnAddUser = 0x7f090067;

        public static int btnBack = 0x7f090068;

        public static int btnBarDay = 0x7f090069;

        public static int btnBarMonth = 0x7f09006a;

        public static int btnBarWeek = 0x7f09006b;

        public static int btnBind = 0x7f09006c;

        public static int btnBottomGoal = 0x7f09006d;

        public static int btnBottomHome = 0x7f09006e;

        public static int btnBottomSettings = 0x7f09006f;

        public static int btnBottomStats = 0x7f090070;

        public static int btnBuy = 0x7f090071;

        public static int btnCancel = 0x7f090072;

        public static int btnConfirm = 0x7f090073;

        public static int btnConfirmBuy = 0x7f090074;

        public static int btnCreateGoal = 0x7f090075;

        public static int btnDelete = 0x7f090076;

        public static int btnDeleteUser = 0x7f090077;

        public static int btnEdit = 0x7f090078;

        public static int btnEditUser = 0x7f090079;

        public static int btnExpense = 0x7f09007a;

        public static int btnHistory = 0x7f09007b;

        public static int btnHomeGoTask = 0x7f09007c;

        public static int btnIncome = 0x7f09007d;

        public static int btnLogout = 0x7f09007e;

        public static int btnMonth = 0x7f09007f;

        public static int btnNextMonth = 0x7f090080;

        public static int btnPrevMonth = 0x7f090081;

        public static int btnQuarter = 0x7f090082;

        public static int btnRankingExpense = 0x7f090083;

        public static int btnRankingIncome = 0x7f090084;

        public static int btnReset = 0x7f090085;

        public static int btnSave = 0x7f090086;

        public static int btnSelectChild = 0x7f090087;

        public static int btnSelectParent = 0x7f090088;

        public static int btnSend = 0x7f090089;

        public static int btnTaskAction = 0x7f09008a;

        public static int btnUpgradeNow = 0x7f09008b;

        public static int btnViewAll = 0x7f09008c;

        public static int btnViewInsightDetails = 0x7f09008d;

        public static int btnWechatLogin = 0x7f09008e;

        public static int btnWeek = 0x7f09008f;

        public static int btnYear = 0x7f090090;

        public static int cardBalance = 0x7f090093;

        public static int cardGoal = 0x7f090094;

        public static int cardInvestmentSummary = 0x7f090095;

        public static int cardTaskPlaceholder = 0x7f090096;

        public static int cardTransactions = 0x7f090097;

        public static int cbAgreement = 0x7f090098;

        public static int cgTags = 0x7f09009e;

        public static int cvCoreMgmt = 0x7f0900b7;

        public static int cvLogo = 0x7f0900b8;

        public static int cvPremiumPromo = 0x7f0900b9;

        public static int dialogFilterAll = 0x7f0900c5;

        public static int dialogFilterExpense = 0x7f0900c6;

        public static int dialogFilterIncome = 0x7f0900c7;

        public static int etAmount = 0x7f0900e3;

        public static int etContent = 0x7f0900e4;

        public static int etDeadline = 0x7f0900e5;

        public static int etDuration = 0x7f0900e6;

        public static int etGoalAmount = 0x7f0900e7;

        public static int etGoalDescription = 0x7f0900e8;

        public static int etGoalName = 0x7f0900e9;

        public static int etInvestmentAmount = 0x7f0900ea;

        public static int etInviteCode = 0x7f0900eb;

        public static int etMessage = 0x7f0900ec;

        public static int etNote = 0x7f0900ed;

        public static int etProductName = 0x7f0900ee;

        public static int etRate = 0x7f0900ef;

        public static int etRegularAmount = 0x7f0900f0;

        public static int etRewardAmount = 0x7f0900f1;

        public static int etTagName = 0x7f0900f2;

        public static int etTaskName = 0x7f0900f3;

        public static int etUserAge = 0x7f0900f4;

        public static int etUserName = 0x7f0900f5;

        public static int filterAll = 0x7f0900fe;

        public static int filterExpense = 0x7f0900ff;

        public static int filterIncome = 0x7f090100;

        public static int glImages = 0x7f09010e;

        public static int glTags = 0x7f09010f;

        public static int inputContainer = 0x7f090124;

        public static int ivAddImage = 0x7f090129;

        public static int ivAvatar = 0x7f09012a;

        public static int ivBack = 0x7f09012b;

        public static int ivBottomGoal = 0x7f09012c;

        public static int ivBottomHome = 0x7f09012d;

        public static int ivBottomSettings = 0x7f09012e;

        public static int ivBottomStats = 0x7f09012f;

        public static int ivClose = 0x7f090130;

        public static int ivFilter = 0x7f090131;

        public static int ivFilterExpense = 0x7f090132;

        public static int ivFilterIncome = 0x7f090133;

        public static int ivGoalIcon = 0x7f090134;

        public static int ivIcon = 0x7f090135;

        public static int ivIconBg = 0x7f090136;

        public static int ivImage = 0x7f090137;

        public static int ivLogo = 0x7f090138;

        public static int ivProductIcon = 0x7f090139;

        public static int ivProgressIcon = 0x7f09013a;

        public static int ivRemove = 0x7f09013b;

        public static int ivRowIcon = 0x7f09013c;

        public static int ivTabExpenseIcon = 0x7f09013d;

        public static int ivTabIncomeIcon = 0x7f09013e;

        public static int ivTagIcon = 0x7f09013f;

        public static int ivTaskIcon = 0x7f090140;

        public static int ivUserAvatar = 0x7f090141;

        public static int layoutActions = 0x7f090146;

        public static int layoutExpenseInsight = 0x7f090147;

        public static int layoutInput = 0x7f090148;

        public static int llAgreement = 0x7f090151;

        public static int llBarLegend = 0x7f090152;

        public static int llContainer = 0x7f090153;

        public static int llDatePicker = 0x7f090154;

        public static int llEmpty = 0x7f090155;

        public static int llExpenseRanking = 0x7f090156;

        public static int llGoalContainer = 0x7f090157;

        public static int llIncomeRanking = 0x7f090158;

        public static int llProgressHeader = 0x7f090159;

        public static int llQuickActions = 0x7f09015a;

        public static int llQuickNotify = 0x7f09015b;

        public static int llQuickPremium = 0x7f09015c;

        public static int llQuickTask = 0x7f09015d;

        public static int llRankingToggles = 0x7f09015e;

        public static int llTabContainer = 0x7f09015f;

        public static int llTabExpense = 0x7f090160;

        public static int llTabIncome = 0x7f090161;

        public static int llTransactionsContainer = 0x7f090162;

        public static int llTypeHigh = 0x7f090163;

        public static int llTypeLow = 0x7f090164;

        public static int llTypeMedium = 0x7f090165;

        public static int pbGoal = 0x7f0901ca;

        public static int pbOverallGoals = 0x7f0901cb;

        public static int pbWeeklyTasks = 0x7f0901cc;

        public static int pieChart = 0x7f0901cf;

        public static int progressBar = 0x7f0901d4;

        public static int rbBoy = 0x7f0901d9;

        public static int rbGirl = 0x7f0901da;

        public static int rgUserGender = 0x7f0901de;

        public static int rlAppRating = 0x7f0901e3;

        public static int rlChildMgmt = 0x7f0901e4;

        public static int rlInvestmentMgmt = 0x7f0901e5;

        public static int rlPrivacyPolicy = 0x7f0901e6;

        public static int rlRegularAllowance = 0x7f0901e7;

        public static int rlReportingChannel = 0x7f0901e8;

        public static int rlResetData = 0x7f0901e9;

        public static int rlRewardTaskMgmt = 0x7f0901ea;

        public static int rlTagMgmt = 0x7f0901eb;

        public static int rlUserAgreement = 0x7f0901ec;

        public static int rlVersionInfo = 0x7f0901ed;

        public static int rvAllProducts = 0x7f0901f0;

        public static int rvAvailableProducts = 0x7f0901f1;

        public static int rvColors = 0x7f0901f2;

        public static int rvCompletedTasks = 0x7f0901f3;

        public static int rvContacts = 0x7f0901f4;

        public static int rvGoals = 0x7f0901f5;

        public static int rvHistory = 0x7f0901f6;

        public static int rvHistoryGoals = 0x7f0901f7;

        public static int rvIcons = 0x7f0901f8;

        public static int rvMessages = 0x7f0901f9;

        public static int rvMyInvestments = 0x7f0901fa;

        public static int rvProducts = 0x7f0901fb;

        public static int rvRecentTransactions = 0x7f0901fc;

        public static int rvRewardHistory = 0x7f0901fd;

        public static int rvSelectedImages = 0x7f0901fe;

        public static int rvTags = 0x7f0901ff;

        public static int rvTasks = 0x7f090200;

        public static int rvUsers = 0x7f090201;

        public static int scrollContent = 0x7f090208;

        public static int spFrequency = 0x7f090225;

        public static int spGoalType = 0x7f090226;

        public static int spUnit = 0x7f090227;

        public static int tabExpense = 0x7f09023d;

        public static int tabExpenseCategories = 0x7f09023e;

        public static int tabIncome = 0x7f09023f;

        public static int tabIncomeCategories = 0x7f090240;

        public static int tabManagement = 0x7f090241;

        public static int tabMyGoals = 0x7f090243;

        public static int tabRewards = 0x7f090244;

        public static int toolbar = 0x7f090267;

        public static int topBar = 0x7f090269;

        public static int tvAgreement = 0x7f090277;

        public static int tvAmount = 0x7f090278;

        public static int tvAppName = 0x7f090279;

        public static int tvAppSlogan = 0x7f09027a;

        public static int tvAssociateChild = 0x7f09027b;

        public static int tvAvailableBalance = 0x7f09027c;

        public static int tvBack = 0x7f09027d;

        public static int tvBalance = 0x7f09027e;

        public static int tvBalanceLabel = 0x7f09027f;

        public static int tvBottomGoal = 0x7f090280;

        public static int tvBottomHome = 0x7f090281;

        public static int tvBottomSettings = 0x7f090282;

        public static int tvBottomStats = 0x7f090283;

        public static int tvColorName = 0x7f090284;

        public static int tvCompletedTime = 0x7f090285;

        public static int tvConfirmMessage = 0x7f090286;

        public static int tvContent = 0x7f090287;

        public static int tvCoreMgmtTitle = 0x7f090288;

        public static int tvCurrency = 0x7f090289;

        public static int tvCurrentMonth = 0x7f09028a;

        public static int tvDate = 0x7f09028b;

        public static int tvDateHeader = 0x7f09028c;

        public static int tvDeadline = 0x7f09028d;

        public static int tvDelete = 0x7f09028e;

        public static int tvDescCount = 0x7f09028f;

        public static int tvDialogTitle = 0x7f090290;

        public static int tvDowngrade = 0x7f090291;

        public static int tvEdit = 0x7f090292;

        public static int tvEmpty = 0x7f090293;

        public static int tvExpenseInsight = 0x7f090294;

        public static int tvFilterExpense = 0x7f090295;

        public static int tvFilterIncome = 0x7f090296;

        public static int tvGoalAmount = 0x7f090297;

        public static int tvGoalDate = 0x7f090298;

        public static int tvGoalName = 0x7f090299;

        public static int tvGoalPercentage = 0x7f09029a;

        public static int tvGoalType = 0x7f09029b;

        public static int tvHistoryGoals = 0x7f09029c;

        public static int tvHistoryInvestments = 0x7f09029d;

        public static int tvHistoryTasks = 0x7f09029e;

        public static int tvHomeTaskName = 0x7f09029f;

        public static int tvHomeTaskReward = 0x7f0902a0;

        public static int tvIcon = 0x7f0902a1;

        public static int tvIconEmoji = 0x7f0902a2;

        public static int tvInvAmount = 0x7f0902a3;

        public static int tvInvEndTime = 0x7f0902a4;

        public static int tvInvName = 0x7f0902a5;

        public static int tvInvProfit = 0x7f0902a6;

        public static int tvInvStatus = 0x7f0902a7;

        public static int tvLabelHigh = 0x7f0902a8;

        public static int tvLabelLow = 0x7f0902a9;

        public static int tvLabelMedium = 0x7f0902aa;

        public static int tvLastMsg = 0x7f0902ab;

        public static int tvListCount = 0x7f0902ac;

        public static int tvMonthBalance = 0x7f0902ad;

        public static int tvMonthExpense = 0x7f0902ae;

        public static int tvMonthExpenseCount = 0x7f0902af;

        public static int tvMonthIncome = 0x7f0902b0;

        public static int tvMonthIncomeCount = 0x7f0902b1;

        public static int tvMonthlyExpense = 0x7f0902b2;

        public static int tvMonthlyIncome = 0x7f0902b3;

        public static int tvName = 0x7f0902b4;

        public static int tvNameCount = 0x7f0902b5;

        public static int tvNoInvestments = 0x7f0902b6;

        public static int tvOverallCount = 0x7f0902b7;

        public static int tvOverallPercent = 0x7f0902b8;

        public static int tvOverallProgressTitle = 0x7f0902b9;

        public static int tvPercentSign = 0x7f0902ba;

        public static int tvPremiumPrice = 0x7f0902bb;

        public static int tvPreviewIcon = 0x7f0902bc;

        public static int tvPreviewName = 0x7f0902bd;

        public static int tvPriorityBadge = 0x7f0902be;

        public static int tvProductInfo = 0x7f0902bf;

        public static int tvProductName = 0x7f0902c0;

        public static int tvProductRate = 0x7f0902c1;

        public static int tvProfitLabel = 0x7f0902c2;

        public static int tvQuick100 = 0x7f0902c3;

        public static int tvQuick1000 = 0x7f0902c4;

        public static int tvQuick200 = 0x7f0902c5;

        public static int tvQuick500 = 0x7f0902c6;

        public static int tvRankingTitle = 0x7f0902c7;

        public static int tvRate = 0x7f0902c8;

        public static int tvRowBadge = 0x7f0902c9;

        public static int tvRowLabel = 0x7f0902ca;

        public static int tvSavingRate = 0x7f0902cb;

        public static int tvStatus = 0x7f0902cc;

        public static int tvTag = 0x7f0902cd;

        public static int tvTagEmoji = 0x7f0902ce;

        public static int tvTagIcon = 0x7f0902cf;

        public static int tvTagName = 0x7f0902d0;

        public static int tvTaskDeadline = 0x7f0902d1;

        public static int tvTaskName = 0x7f0902d2;

        public static int tvTaskProgressRatio = 0x7f0902d3;

        public static int tvTaskReward = 0x7f0902d4;

        public static int tvTaskTime = 0x7f0902d5;

        public static int tvTaskTitle = 0x7f0902d6;

        public static int tvTime = 0x7f0902d7;

        public static int tvTimeAndNote = 0x7f0902d8;

        public static int tvTitle = 0x7f0902d9;

        public static int tvToolbarTitle = 0x7f0902da;

        public static int tvTotalExpense = 0x7f0902db;

        public static int tvTotalGoalsSlash = 0x7f0902dc;

        public static int tvTotalIncome = 0x7f0902dd;

        public static int tvTotalInvestment = 0x7f0902de;

        public static int tvTotalProfit = 0x7f0902df;

        public static int tvTransAmount = 0x7f0902e0;

        public static int tvTransTag = 0x7f0902e1;

        public static int tvUpgrade = 0x7f0902e2;

        public static int tvUserDisplayName = 0x7f0902e3;

        public static int tvUserInfo = 0x7f0902e4;

        public static int tvUserLevel = 0x7f0902e5;

        public static int tvUserName = 0x7f0902e6;

        public static int tvUserPhone = 0x7f0902e7;

        public static int vIconBg = 0x7f0902ed;

        public static int viewColorDot = 0x7f0902ee;

        public static int viewManagement = 0x7f0902ef;

        public static int viewMyGoals = 0x7f0902f0;

        public static int viewPager = 0x7f0902f1;

        public static int viewRewards = 0x7f0902f2;

        public static int webView = 0x7f0902fa;
    }

    public static final class layout {
        private layout() {}

        public static int activity_add_goal = 0x7f0c001c;

        public static int activity_add_investment_product = 0x7f0c001d;

        public static int activity_add_reward_task = 0x7f0c001e;

        public static int activity_advice = 0x7f0c001f;

        public static int activity_all_products = 0x7f0c0020;

        public static int activity_analysis = 0x7f0c0021;

        public static int activity_bind_family = 0x7f0c0022;

        public static int activity_chat = 0x7f0c0023;

        public static int activity_expense = 0x7f0c0024;

        public static int activity_feedback = 0x7f0c0025;

        public static int activity_goal_history = 0x7f0c0026;

        public static int activity_history = 0x7f0c0027;

        public static int activity_income = 0x7f0c0028;

        public static int activity_investment = 0x7f0c0029;

        public static int activity_investment_history = 0x7f0c002a;

        public static int activity_login = 0x7f0c002b;

        public static int activity_main = 0x7f0c002c;

        public static int activity_manage_investments = 0x7f0c002d;

        public static int activity_manage_tags = 0x7f0c002e;

        public static int activity_message_list = 0x7f0c002f;

        public static int activity_regular_allowance = 0x7f0c0030;

        public static int activity_reward_history = 0x7f0c0031;

        public static int activity_reward_task = 0x7f0c0032;

        public static int activity_role_selection = 0x7f0c0033;

        public static int activity_settings_menu = 0x7f0c0034;

        public static int activity_user_management = 0x7f0c0035;

        public static int activity_webview = 0x7f0c0036;

        public static int dialog_add_goal = 0x7f0c0049;

        public static int dialog_add_investment_product = 0x7f0c004a;

        public static int dialog_add_tag = 0x7f0c004b;

        public static int dialog_add_task = 0x7f0c004c;

        public static int dialog_add_user = 0x7f0c004d;

        public static int dialog_confirm_delete_record = 0x7f0c004e;

        public static int dialog_confirm_investment = 0x7f0c004f;

        public static int dialog_confirm_task = 0x7f0c0050;

        public static int dialog_filter_history = 0x7f0c0051;

        public static int dialog_interest_rate = 0x7f0c0052;

        public static int dialog_redeem_goal = 0x7f0c0053;

        public static int dialog_regular_income = 0x7f0c0054;

        public static int fragment_goal = 0x7f0c0055;

        public static int fragment_home = 0x7f0c0056;

        public static int item_chat_left = 0x7f0c0059;

        public static int item_chat_right = 0x7f0c005a;

        public static int item_color_option = 0x7f0c005b;

        public static int item_feedback_me = 0x7f0c005c;

        public static int item_feedback_other = 0x7f0c005d;

        public static int item_goal = 0x7f0c005e;

        public static int item_goal_history = 0x7f0c005f;

        public static int item_goal_history_inline = 0x7f0c0060;

        public static int item_icon_option = 0x7f0c0061;

        public static int item_investment_product = 0x7f0c0062;

        public static int item_investment_product_buy = 0x7f0c0063;

        public static int item_message_contact = 0x7f0c0064;

        public static int item_my_investment = 0x7f0c0065;

        public static int item_reward_history = 0x7f0c0066;

        public static int item_reward_task = 0x7f0c0067;

        public static int item_reward_task_mgmt = 0x7f0c0068;

        public static int item_selected_image = 0x7f0c0069;

        public static int item_setting_row = 0x7f0c006a;

        public static int item_tag_selection = 0x7f0c006b;

        public static int item_tag_setting = 0x7f0c006c;

        public static int item_transaction = 0x7f0c006d;

        public static int item_transaction_group = 0x7f0c006e;

        public static int item_transaction_small = 0x7f0c006f;

        public static int item_user_management = 0x7f0c0070;

        public static int popup_goal_actions = 0x7f0c00aa;

        public static int popup_transaction_actions = 0x7f0c00ab;
    }

    public static final class menu {
        private menu() {}

        public static int main_menu = 0x7f0e0000;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0f0000;

        public static int ic_launcher_foreground = 0x7f0f0001;

        public static int ic_launcher_round = 0x7f0f0002;
    }

    public static final class string {
        private string() {}

        public static int achieved_goals = 0x7f11001b;

        public static int achieved_goals_title = 0x7f11001c;

        public static int add_icon = 0x7f11001d;

        public static int add_new_user = 0x7f11001e;

        public static int age = 0x7f11001f;

        public static int analysis_amount_format = 0x7f110020;

        public static int analysis_analyzing = 0x7f110021;

        public static int analysis_comparison_trend = 0x7f110022;

        public static int analysis_date_format = 0x7f110023;

        public static int analysis_day_short = 0x7f110024;

        public static int analysis_default_amount = 0x7f110025;

        public static int analysis_default_rate = 0x7f110026;

        public static int analysis_expense = 0x7f110027;

        public static int analysis_expense_amount_format = 0x7f110028;

        public static int analysis_expense_composition = 0x7f110029;

        public static int analysis_expense_ranking = 0x7f11002a;

        public static int analysis_high_freq_alert = 0x7f11002b;

        public static int analysis_income = 0x7f11002c;

        public static int analysis_income_amount_format = 0x7f11002d;

        public static int analysis_income_composition = 0x7f11002e;

        public static int analysis_income_ranking = 0x7f11002f;

        public static int analysis_insight_empty = 0x7f110030;

        public static int analysis_insight_format = 0x7f110031;

        public static int analysis_month = 0x7f110032;

        public static int analysis_month_label_format = 0x7f110033;

        public static int analysis_month_short = 0x7f110034;

        public static int analysis_quarter = 0x7f110035;

        public static int analysis_rank_index = 0x7f110036;

        public static int analysis_rank_perc = 0x7f110037;

        public static int analysis_ranking_title = 0x7f110038;

        public static int analysis_rate_format = 0x7f110039;

        public static int analysis_saving_rate = 0x7f11003a;

        public static int analysis_this_month = 0x7f11003b;

        public static int analysis_this_week = 0x7f11003c;

        public static int analysis_today = 0x7f11003d;

        public static int analysis_total_expense = 0x7f11003e;

        public static int analysis_total_income = 0x7f11003f;

        public static int analysis_user_pocket_default = 0x7f110040;

        public static int analysis_view_details = 0x7f110041;

        public static int analysis_week = 0x7f110042;

        public static int analysis_week_short = 0x7f110043;

        public static int analysis_year = 0x7f110044;

        public static int app_name = 0x7f110046;

        public static int avatar = 0x7f110048;

        public static int baby_pocket_money = 0x7f110049;

        public static int back = 0x7f11004a;

        public static int back_arrow = 0x7f11004b;

        public static int boy = 0x7f110052;

        public static int cancel = 0x7f11005a;

        public static int chart_icon = 0x7f11005e;

        public static int child_name = 0x7f11005f;

        public static int completed = 0x7f110061;

        public static int completed_tasks = 0x7f110062;

        public static int confirm_delete = 0x7f110063;

        public static int confirm_expense = 0x7f110064;

        public static int confirm_income = 0x7f110065;

        public static int confirm_redeem = 0x7f110066;

        public static int create_goal_title = 0x7f110068;

        public static int create_new_goal = 0x7f110069;

        public static int currency_symbol = 0x7f11006a;

        public static int currency_symbol_with_space = 0x7f11006b;

        public static int default_amount_decimal = 0x7f11006c;

        public static int delete = 0x7f11006d;

        public static int delete_goal = 0x7f11006e;

        public static int dialog_confirm_delete_record_message = 0x7f11006f;

        public static int dialog_confirm_delete_record_title = 0x7f110070;

        public static int downgrade_priority = 0x7f110071;

        public static int earn_pocket_money_by_tasks = 0x7f110072;

        public static int edit = 0x7f110073;

        public static int edit_goal = 0x7f110074;

        public static int edit_goal_confirm = 0x7f110075;

        public static int edit_goal_title = 0x7f110076;

        public static int expense_amount_label = 0x7f110079;

        public static int expense_tips = 0x7f11007a;

        public static int expense_title = 0x7f11007b;

        public static int gender = 0x7f110082;

        public static int girl = 0x7f110083;

        public static int goal_accelerate = 0x7f110084;

        public static int goal_amount_format = 0x7f110085;

        public static int goal_amount_label = 0x7f110086;

        public static int goal_character_count_format = 0x7f110087;

        public static int goal_completed_time_format = 0x7f110088;

        public static int goal_delete_amount_format = 0x7f110089;

        public static int goal_delete_label = 0x7f11008a;

        public static int goal_deleted_msg = 0x7f11008b;

        public static int goal_desc_hint = 0x7f11008c;

        public static int goal_desc_label = 0x7f11008d;

        public static int goal_name_hint = 0x7f11008e;

        public static int goal_name_label = 0x7f11008f;

        public static int goal_name_section = 0x7f110090;

        public static int goal_overall_progress_label = 0x7f110091;

        public static int goal_overall_progress_title = 0x7f110092;

        public static int goal_priority_high = 0x7f110093;

        public static int goal_priority_high_short = 0x7f110094;

        public static int goal_priority_label = 0x7f110095;

        public static int goal_priority_low = 0x7f110096;

        public static int goal_priority_low_short = 0x7f110097;

        public static int goal_priority_medium = 0x7f110098;

        public static int goal_priority_medium_short = 0x7f110099;

        public static int goal_progress_format = 0x7f11009a;

        public static int goal_reached_format = 0x7f11009b;

        public static int goal_target_section = 0x7f11009c;

        public static int income_amount_label = 0x7f11009f;

        public static int income_tips = 0x7f1100a0;

        public static int income_title = 0x7f1100a1;

        public static int investment_balance_format = 0x7f1100a2;

        public static int investment_buy_success = 0x7f1100a3;

        public static int investment_end_time_format = 0x7f1100a4;

        public static int investment_lock_format = 0x7f1100a5;

        public static int investment_profit_format = 0x7f1100a6;

        public static int investment_rate_format = 0x7f1100a7;

        public static int investment_rate_label = 0x7f1100a8;

        public static int investment_status_active = 0x7f1100a9;

        public static int investment_status_pending = 0x7f1100aa;

        public static int lego_amount = 0x7f1100ac;

        public static int lego_reached_date = 0x7f1100ad;

        public static int lego_set = 0x7f1100ae;

        public static int let_money_make_money = 0x7f1100af;

        public static int my_goals = 0x7f110114;

        public static int my_investments = 0x7f110115;

        public static int nav_goal = 0x7f110116;

        public static int nav_home = 0x7f110117;

        public static int nav_settings = 0x7f110118;

        public static int nav_stats = 0x7f110119;

        public static int new_game_console = 0x7f11011a;

        public static int no_achieved_goals = 0x7f11011b;

        public static int progress_icon = 0x7f110121;

        public static int redeem_amount_label = 0x7f110122;

        public static int redeem_goal_msg = 0x7f110123;

        public static int redeem_goal_title = 0x7f110124;

        public static int redeem_success_msg = 0x7f110125;

        public static int redeem_wait_parent = 0x7f110126;

        public static int remark_count_format = 0x7f110127;

        public static int remark_hint = 0x7f110128;

        public static int remark_label = 0x7f110129;

        public static int save = 0x7f11012a;

        public static int save_more = 0x7f11012b;

        public static int select_tag_label = 0x7f110130;

        public static int selected_investment_products = 0x7f110131;

        public static int sort_by_priority = 0x7f110134;

        public static int start_goal_plan = 0x7f110135;

        public static int tab_management = 0x7f110137;

        public static int tab_my_goals = 0x7f110138;

        public static int tab_rewards = 0x7f110139;

        public static int target_achieve_all_goals = 0x7f11013a;

        public static int task_confirm_wait = 0x7f11013b;

        public static int task_confirm_wait_parent = 0x7f11013c;

        public static int task_finish_time_format = 0x7f11013d;

        public static int task_progress_format = 0x7f11013e;

        public static int task_reward_format = 0x7f11013f;

        public static int task_reward_issued = 0x7f110140;

        public static int task_reward_plus_format = 0x7f110141;

        public static int total_investment_profit = 0x7f110142;

        public static int trend_up_icon = 0x7f110143;

        public static int upgrade_priority = 0x7f110144;

        public static int view_history_investments = 0x7f110145;

        public static int view_history_tasks = 0x7f110146;

        public static int view_more_history_goals = 0x7f110147;

        public static int weekly_task_progress = 0x7f110148;
    }

    public static final class style {
        private style() {}

        public static int CircleAvatar = 0x7f120122;

        public static int Rounded20dp = 0x7f120145;

        public static int Theme_ChildMoney = 0x7f120223;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f140000;

        public static int data_extraction_rules = 0x7f140001;
    }
}
