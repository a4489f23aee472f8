package ixvotec.hillsea.ofwave;

public final class R {

    public static final class anim {
        public static int fly_in = 2130772004;
        public static int fly_left_out = 2130772005;
        public static int fly_right_in = 2130772006;

        private anim() {
        }
    }

    public static final class color {
        public static int black = 2131099681;
        public static int blue = 2131099682;
        public static int darkblue = 2131099720;
        public static int graybg = 2131099776;
        public static int graybgdark = 2131099777;
        public static int green = 2131099778;
        public static int lightblue = 2131099783;
        public static int lightgreen = 2131099784;
        public static int lightred = 2131099785;
        public static int medyoblack = 2131100268;
        public static int necessitycolor = 2131100326;
        public static int red = 2131100339;
        public static int savingcolor = 2131100347;
        public static int wantcolor = 2131100397;
        public static int white = 2131100400;

        private color() {
        }
    }

    public static final class drawable {
        public static int baseline_add_24 = 2131230842;
        public static int baseline_arrow_back_ios_new_24 = 2131230843;
        public static int baseline_check_24 = 2131230844;
        public static int baseline_check_24_w = 2131230845;
        public static int baseline_close_24 = 2131230846;
        public static int baseline_close_24_w = 2131230847;
        public static int baseline_delete_forever_24 = 2131230848;
        public static int baseline_delete_forever_24d = 2131230849;
        public static int baseline_edit_24 = 2131230850;
        public static int baseline_edit_24b = 2131230851;
        public static int baseline_history_24 = 2131230852;
        public static int baseline_menu_24 = 2131230853;
        public static int baseline_more_vert_24 = 2131230854;
        public static int bottom_nav_background = 2131230856;
        public static int bsplogo = 2131230857;
        public static int btnback = 2131230866;
        public static int budgeticon = 2131230867;
        public static int cardback = 2131230868;
        public static int categoryicon = 2131230869;
        public static int currencyicon = 2131230889;
        public static int daterangeicon = 2131230890;
        public static int dfaicon = 2131230898;
        public static int dmwicon = 2131230901;
        public static int educicon = 2131230905;
        public static int emergicon = 2131230906;
        public static int expenseicon = 2131230910;
        public static int fammonicon = 2131230912;
        public static int fiftyrule = 2131230913;
        public static int fiftyrulethirty = 2131230914;
        public static int fiftyruletwenty = 2131230915;
        public static int gradback = 2131230918;
        public static int gspicon = 2131230923;
        public static int healthinsuicon = 2131230924;
        public static int hearticon = 2131230925;
        public static int homeicon = 2131230926;
        public static int ic_launcher_background = 2131230940;
        public static int ic_launcher_foreground = 2131230941;
        public static int menuicon = 2131230981;
        public static int moneygramlogo = 2131230982;
        public static int myfutureicon = 2131231020;
        public static int navitback = 2131231022;
        public static int noteicon = 2131231023;
        public static int ofwavelogo = 2131231036;
        public static int owwaicon = 2131231038;
        public static int pagibigicon = 2131231039;
        public static int pesoicon = 2131231040;
        public static int phpicon = 2131231041;
        public static int poeaicon = 2131231043;
        public static int retireicon = 2131231048;
        public static int seventyrule = 2131231050;
        public static int seventyruleten = 2131231051;
        public static int seventyruletwenty = 2131231052;
        public static int ssslogo = 2131231053;
        public static int toolsicon = 2131231057;
        public static int westernunionlogo = 2131231081;
        public static int worldremitlogo = 2131231082;
        public static int xoomlogo = 2131231083;
        public static int zerobased = 2131231084;

        private drawable() {
        }
    }

    public static final class font {
        public static int font = 2131296256;

        private font() {
        }
    }

    public static final class id {
        public static int acctsList = 2131361841;
        public static int allowanceContainer = 2131361871;
        public static int amtContainer = 2131361873;
        public static int bar = 2131361886;
        public static int bottomNavigation = 2131361896;
        public static int btnAdd = 2131361908;
        public static int btnAddBudget = 2131361909;
        public static int btnBack = 2131361910;
        public static int btnClose = 2131361911;
        public static int btnCurRates = 2131361912;
        public static int btnDfa = 2131361913;
        public static int btnDmw = 2131361914;
        public static int btnEducPlans = 2131361915;
        public static int btnEmergFund = 2131361916;
        public static int btnExport = 2131361917;
        public static int btnFamMon = 2131361918;
        public static int btnFive = 2131361919;
        public static int btnFivee = 2131361920;
        public static int btnFour = 2131361921;
        public static int btnFourr = 2131361922;
        public static int btnHealthInsu = 2131361923;
        public static int btnLearnGSP = 2131361924;
        public static int btnLogin = 2131361925;
        public static int btnMenu = 2131361926;
        public static int btnMoneygram = 2131361927;
        public static int btnMyBudget = 2131361928;
        public static int btnMyExpenses = 2131361929;
        public static int btnMyGoals = 2131361930;
        public static int btnMyTxn = 2131361931;
        public static int btnNo = 2131361932;
        public static int btnOne = 2131361933;
        public static int btnOnee = 2131361934;
        public static int btnOneee = 2131361935;
        public static int btnOnes = 2131361936;
        public static int btnOwwa = 2131361937;
        public static int btnPoea = 2131361938;
        public static int btnRegister = 2131361939;
        public static int btnRetire = 2131361940;
        public static int btnRowOne = 2131361941;
        public static int btnRowTwo = 2131361942;
        public static int btnSave = 2131361943;
        public static int btnScan = 2131361944;
        public static int btnSelectDateRange = 2131361945;
        public static int btnStatistics = 2131361946;
        public static int btnThree = 2131361947;
        public static int btnThreee = 2131361948;
        public static int btnTwo = 2131361949;
        public static int btnTwoo = 2131361950;
        public static int btnTwooo = 2131361951;
        public static int btnTwos = 2131361952;
        public static int btnView = 2131361953;
        public static int btnWestern = 2131361954;
        public static int btnWorld = 2131361955;
        public static int btnXoom = 2131361956;
        public static int btnYes = 2131361957;
        public static int budgetContainer = 2131361958;
        public static int cal = 2131361964;
        public static int calendar = 2131361965;
        public static int cbAllTime = 2131361975;
        public static int childCont = 2131361986;
        public static int cont = 2131362001;
        public static int conttt = 2131362010;
        public static int etBirthdate = 2131362070;
        public static int etBudget = 2131362071;
        public static int etBudgetLayout = 2131362072;
        public static int etBudgetRule = 2131362073;
        public static int etBudgetRuleContainer = 2131362074;
        public static int etCatName = 2131362075;
        public static int etCatWrappper = 2131362076;
        public static int etCategory = 2131362077;
        public static int etConfPass = 2131362078;
        public static int etDate = 2131362079;
        public static int etDateRange = 2131362080;
        public static int etDateRangeInputLayout = 2131362081;
        public static int etEmail = 2131362082;
        public static int etFirstName = 2131362083;
        public static int etLastName = 2131362084;
        public static int etMiddleName = 2131362085;
        public static int etName = 2131362086;
        public static int etNoteText = 2131362087;
        public static int etNotes = 2131362088;
        public static int etPass = 2131362089;
        public static int etPlan = 2131362090;
        public static int etPrice = 2131362091;
        public static int etTotalPrice = 2131362092;
        public static int etUsername = 2131362093;
        public static int expContainer = 2131362095;
        public static int expandable = 2131362097;
        public static int expandablee = 2131362098;
        public static int expandableee = 2131362099;
        public static int expandablerr = 2131362100;
        public static int fab = 2131362102;
        public static int fabGoal = 2131362103;
        public static int guidesContainer = 2131362137;
        public static int header = 2131362138;
        public static int imDel = 2131362151;
        public static int imDeleteCat = 2131362152;
        public static int imEdit = 2131362153;
        public static int imEditCat = 2131362154;
        public static int imEditt = 2131362155;
        public static int imMain = 2131362156;
        public static int imProfPic = 2131362157;
        public static int imView = 2131362158;
        public static int imViewMore = 2131362159;
        public static int imageContainer = 2131362161;
        public static int imageView = 2131362162;
        public static int imageView10 = 2131362163;
        public static int imageView11 = 2131362164;
        public static int imageView11123123 = 2131362165;
        public static int imageView12 = 2131362166;
        public static int imageView121 = 2131362167;
        public static int imageView13 = 2131362168;
        public static int imageView131 = 2131362169;
        public static int imageView2 = 2131362170;
        public static int imageView23 = 2131362171;
        public static int imageView231 = 2131362172;
        public static int imageView233 = 2131362173;
        public static int imageView234 = 2131362174;
        public static int imageView2346 = 2131362175;
        public static int imageView235 = 2131362176;
        public static int imageView3 = 2131362177;
        public static int imageView34 = 2131362178;
        public static int imageView35 = 2131362179;
        public static int imageView36 = 2131362180;
        public static int imageView4 = 2131362181;
        public static int imageView444 = 2131362182;
        public static int imageView5 = 2131362183;
        public static int imageView6 = 2131362184;
        public static int imageView7 = 2131362185;
        public static int imageView8 = 2131362186;
        public static int imageView9 = 2131362187;
        public static int imageVieww = 2131362188;
        public static int img = 2131362195;
        public static int itemslay = 2131362209;
        public static int layGoalContrib = 2131362213;
        public static int layoutTotal = 2131362215;
        public static int mainContainer = 2131362237;
        public static int mainImg = 2131362238;
        public static int menu = 2131362266;
        public static int menu_home = 2131362268;
        public static int menu_menu = 2131362270;
        public static int menu_myfuture = 2131362271;
        public static int menu_tools = 2131362272;
        public static int mlay = 2131362276;
        public static int pbLoading = 2131362344;
        public static int qrContainer = 2131362359;
        public static int registerSv = 2131362363;
        public static int rootCardView = 2131362377;
        public static int rootLay = 2131362378;
        public static int rpb = 2131362387;
        public static int rpbSavings = 2131362388;
        public static int scanner_view = 2131362394;
        public static int seekBar = 2131362425;
        public static int segBtn = 2131362426;
        public static int srl = 2131362464;
        public static int textView = 2131362503;
        public static int textView2 = 2131362504;
        public static int textView21 = 2131362505;
        public static int textView213 = 2131362506;
        public static int textView214 = 2131362507;
        public static int textView2146 = 2131362508;
        public static int textView215 = 2131362509;
        public static int textView23 = 2131362510;
        public static int textView23211 = 2131362511;
        public static int textView23212 = 2131362512;
        public static int textView23213 = 2131362513;
        public static int textView23213231 = 2131362514;
        public static int textView23214 = 2131362515;
        public static int textView232141 = 2131362516;
        public static int textView3 = 2131362517;
        public static int textView3213 = 2131362518;
        public static int textView32131 = 2131362519;
        public static int textView321313 = 2131362520;
        public static int textView34 = 2131362521;
        public static int textView35 = 2131362522;
        public static int textView36 = 2131362523;
        public static int textView4 = 2131362524;
        public static int textView5 = 2131362525;
        public static int textView6 = 2131362526;
        public static int textView67 = 2131362527;
        public static int textView7 = 2131362528;
        public static int textView8 = 2131362529;
        public static int tvAddBudgetDesc = 2131362574;
        public static int tvAmount = 2131362575;
        public static int tvAreYou = 2131362576;
        public static int tvCategory = 2131362577;
        public static int tvCreated = 2131362578;
        public static int tvCurrBalance = 2131362579;
        public static int tvDateRange = 2131362580;
        public static int tvDesc = 2131362588;
        public static int tvMain = 2131362592;
        public static int tvName = 2131362593;
        public static int tvNoteAttDte = 2131362594;
        public static int tvNoteAttName = 2131362595;
        public static int tvOne = 2131362596;
        public static int tvProfPic = 2131362597;
        public static int tvQrDesc = 2131362598;
        public static int tvRegister = 2131362599;
        public static int tvRemaining = 2131362600;
        public static int tvSelected = 2131362601;
        public static int tvSub = 2131362602;
        public static int tvSubTwo = 2131362603;
        public static int tvSubtitle = 2131362604;
        public static int tvTit = 2131362605;
        public static int tvTitle = 2131362606;
        public static int tvTitt = 2131362607;
        public static int tvTotal = 2131362608;
        public static int tvTotalBudget = 2131362609;
        public static int tvTwo = 2131362610;
        public static int tvTwoOne = 2131362611;
        public static int tvType = 2131362612;
        public static int viewPager = 2131362623;
        public static int webView = 2131362637;
        public static int wv = 2131362651;

        private id() {
        }
    }

    public static final class layout {
        public static int acctslayout = 2131558428;
        public static int activity_add = 2131558429;
        public static int activity_dashboard = 2131558430;
        public static int activity_main = 2131558431;
        public static int activity_new_user = 2131558432;
        public static int activity_ocractivity = 2131558433;
        public static int activity_register = 2131558434;
        public static int activity_scan = 2131558435;
        public static int activity_show_help = 2131558436;
        public static int activity_statistics = 2131558437;
        public static int activity_view = 2131558438;
        public static int addcateg = 2131558439;
        public static int addnotes = 2131558440;
        public static int budgetlayout = 2131558444;
        public static int budgetlaytwo = 2131558445;
        public static int creategoal = 2131558446;
        public static int daterangepicker = 2131558448;
        public static int educplans = 2131558466;
        public static int emergfund = 2131558467;
        public static int fragment_home = 2131558468;
        public static int fragment_my_future = 2131558469;
        public static int fragment_other = 2131558470;
        public static int fragment_tools = 2131558471;
        public static int governmentsavingsprogram = 2131558472;
        public static int healthinsu = 2131558473;
        public static int layoutgoal = 2131558489;
        public static int miniexpenselayout = 2131558510;
        public static int mybudget = 2131558543;
        public static int myfutureguidelay = 2131558544;
        public static int mygoals = 2131558545;
        public static int noteattachmentlayout = 2131558546;
        public static int ocrlist = 2131558553;
        public static int retiresav = 2131558555;

        private layout() {
        }
    }

    public static final class menu {
        public static int bottom_navigation_menu = 2131689472;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131755008;
        public static int ic_launcher_round = 2131755009;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int ofwavemanual = 2131886081;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131951646;
        public static int firebase_database_url = 2131951705;
        public static int gcm_defaultSenderId = 2131951707;
        public static int google_api_key = 2131951708;
        public static int google_app_id = 2131951709;
        public static int google_crash_reporting_api_key = 2131951710;
        public static int google_storage_bucket = 2131951711;
        public static int hello_blank_fragment = 2131951712;
        public static int project_id = 2131951829;
        public static int registerStr = 2131951832;
        public static int selectProfPic = 2131951838;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_OFwave = 2132017268;
        public static int Theme_OFwave = 2132017783;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132148224;
        public static int data_extraction_rules = 2132148225;

        private xml() {
        }
    }

    private R() {
    }
}
