package com.dalnevio;

public final class R {
    public static final class bool {
        public static final int forNebu=0x7f050000;
        public static final int horizontal_popup=0x7f050001;
    }
    public static final class color {
        public static final int BACKGROUND_COLOR=0x7f040001;
        public static final int LISTTEXT_COLOR=0x7f040002;
        public static final int debugColor=0x7f040000;
    }
    public static final class drawable {
        public static final int interface01=0x7f020001;
        public static final int interface02=0x7f020002;
        public static final int interface03=0x7f020003;
        public static final int interface04=0x7f020004;
        public static final int interface06=0x7f020005;
        public static final int interface07=0x7f020006;
        public static final int interface08=0x7f020007;
        public static final int interface09=0x7f020008;
        public static final int row_border=0x7f020009;
    }
    public static final class id {
        public static final int CameraView=0x7f090013;
        public static final int buttonLayout=0x7f09000c;
        public static final int container=0x7f09000f;
        public static final int contentLayout=0x7f09000a;
        public static final int imageView1=0x7f090007;
        public static final int imageView2=0x7f090006;
        public static final int imageView3=0x7f090008;
        public static final int imageView4=0x7f090001;
        public static final int imageView5=0x7f090002;
        public static final int imageView6=0x7f090003;
        public static final int imageView7=0x7f090004;
        public static final int imageView8=0x7f090005;
        public static final int info=0x7f09000e;
        public static final int item2=0x7f090016;
        public static final int item3=0x7f090017;
        public static final int item4=0x7f090018;
        public static final int listLayout=0x7f09000b;
        public static final int mainLayout=0x7f090000;
        public static final int restoreName=0x7f090014;
        public static final int restoreStamp=0x7f090015;
        public static final int scrollView1=0x7f090009;
        public static final int title=0x7f09000d;
        public static final int twoDScrollView1=0x7f090012;
        public static final int videoLayout=0x7f090010;
        public static final int videoView1=0x7f090011;
    }
    public static final class layout {
        public static final int center_layout=0x7f030000;
        public static final int main_layout=0x7f030001;
        public static final int menu_bottons=0x7f030002;
        public static final int menu_buttons=0x7f030003;
        public static final int menu_togglebutton=0x7f030004;
        public static final int questionnaire_item=0x7f030005;
        public static final int questionnaire_layout=0x7f030006;
        public static final int recorder_video=0x7f030007;
        public static final int restore_item=0x7f030008;
    }
    public static final class menu {
        public static final int main_menu=0x7f080000;
    }
    public static final class string {
        public static final int about=0x7f060009;
        public static final int app_copyright=0x7f060001;
        public static final int app_name=0x7f060000;
        public static final int audio=0x7f06003d;
        public static final int back=0x7f060005;
        public static final int bottomCenter=0x7f060055;
        public static final int bottomLeft=0x7f060051;
        public static final int bottomRight=0x7f060052;
        public static final int break_interview=0x7f060004;
        public static final int cancel=0x7f06000d;
        public static final int close=0x7f060018;
        public static final int close_menu=0x7f06001f;
        public static final int code=0x7f06002e;
        public static final int completed=0x7f06001a;
        public static final int connect=0x7f060035;
        public static final int crashed=0x7f06003c;
        public static final int create_media=0x7f06003a;
        public static final int delete=0x7f06004a;
        public static final int discon=0x7f06004c;
        public static final int discontxt=0x7f06004d;
        public static final int do_close=0x7f060011;
        public static final int do_restore=0x7f06004b;
        public static final int download=0x7f060029;
        public static final int downloading=0x7f060026;
        public static final int exit=0x7f060036;
        public static final int id=0x7f060015;
        public static final int incompleted=0x7f06001b;
        public static final int interviewerId=0x7f06002a;
        public static final int invalid_email=0x7f060030;
        public static final int level=0x7f060017;
        public static final int loading=0x7f060012;
        public static final int machineId=0x7f06002b;
        public static final int max_answers=0x7f06001c;
        public static final int max_length=0x7f060023;
        public static final int max_total=0x7f060024;
        public static final int max_value=0x7f060021;
        public static final int middelLeft=0x7f060053;
        public static final int middleRight=0x7f060054;
        public static final int min_answers=0x7f06001d;
        public static final int min_length=0x7f060022;
        public static final int min_total=0x7f060025;
        public static final int min_value=0x7f060020;
        public static final int next=0x7f060002;
        public static final int no_connection=0x7f060019;
        public static final int not_answered=0x7f06000f;
        public static final int not_empty=0x7f060010;
        public static final int offline=0x7f060034;
        public static final int ok=0x7f06000c;
        public static final int online=0x7f060033;
        public static final int password=0x7f060014;
        public static final int photo=0x7f06003e;
        public static final int play=0x7f060044;
        public static final int previous=0x7f060003;
        public static final int questionnaires=0x7f060031;
        public static final int record_start=0x7f060042;
        public static final int record_stop=0x7f060043;
        public static final int remain=0x7f060028;
        public static final int remove_questionnaire=0x7f06001e;
        public static final int responses=0x7f06000e;
        public static final int results=0x7f060032;
        public static final int results_not_empty=0x7f060038;
        public static final int save=0x7f060047;
        public static final int saved=0x7f06003b;
        public static final int saved_interviews=0x7f060049;
        public static final int select=0x7f06000b;
        public static final int send=0x7f06000a;
        public static final int send_media=0x7f060046;
        public static final int set_clientname=0x7f06002f;
        public static final int settings=0x7f060007;
        public static final int start=0x7f060006;
        public static final int stop=0x7f060045;
        public static final int sync=0x7f060008;
        public static final int synchronize=0x7f060037;
        public static final int take_photo=0x7f060040;
        public static final int take_video=0x7f060041;
        public static final int title=0x7f06002c;
        public static final int total=0x7f060027;
        public static final int untitled=0x7f060048;
        public static final int updates=0x7f060039;
        public static final int upperCenter=0x7f060050;
        public static final int upperLeft=0x7f06004f;
        public static final int upperRight=0x7f06004e;
        public static final int username=0x7f060016;
        public static final int version=0x7f06002d;
        public static final int video=0x7f06003f;
        public static final int wrong_password=0x7f060013;
    }
    public static final class style {
        public static final int AppTheme=0x7f070005;
        public static final int ButtonStyle=0x7f070001;
        public static final int CaptionStyle=0x7f070002;
        public static final int ErrorStyle=0x7f070003;
        public static final int OptionStyle=0x7f070004;
        public static final int TitleStyle=0x7f070000;
    }
}
