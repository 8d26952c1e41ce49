package com.cn.melrovik;

public final class R {
    public static final class anim {
        public static final int in_lefttoright=0x7f040000;
        public static final int out_lefttoright=0x7f040001;
        public static final int progress_round=0x7f040002;
        public static final int push_left_in=0x7f040003;
        public static final int push_left_in_img=0x7f040004;
        public static final int push_left_out=0x7f040005;
        public static final int push_left_out_img=0x7f040006;
        public static final int push_right_in=0x7f040007;
        public static final int push_right_out=0x7f040008;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int black=0x7f050001;
        public static final int blue=0x7f050002;
        public static final int bottombackground=0x7f05000b;
        public static final int darkgray=0x7f050004;
        public static final int gainsboro=0x7f050005;
        public static final int gold=0x7f050008;
        public static final int orange=0x7f050003;
        public static final int setline=0x7f05000d;
        public static final int settext=0x7f05000c;
        public static final int topgray=0x7f050009;
        public static final int toptext=0x7f05000a;
        public static final int white=0x7f050000;
        public static final int whitegray=0x7f050007;
        public static final int whitesmoke=0x7f050006;
    }
    public static final class dimen {
        public static final int padding_large=0x7f060002;
        public static final int padding_medium=0x7f060001;
        public static final int padding_small=0x7f060000;
    }
    public static final class drawable {
        public static final int back=0x7f020000;
        public static final int back0=0x7f020001;
        public static final int backpress=0x7f020002;
        public static final int bg_content1=0x7f020003;
        public static final int bg_content2=0x7f020004;
        public static final int bluepress=0x7f020005;
        public static final int btn_more=0x7f020006;
        public static final int checkbox=0x7f020007;
        public static final int checkbox_1=0x7f020008;
        public static final int checkbox_2=0x7f020009;
        public static final int content=0x7f02000a;
        public static final int error=0x7f02000b;
        public static final int girdview_bg=0x7f02000c;
        public static final int gray=0x7f02000d;
        public static final int grid_selector=0x7f02000e;
        public static final int ic_action_search=0x7f02000f;
        public static final int ic_launcher=0x7f020010;
        public static final int image_content=0x7f020011;
        public static final int loading_1=0x7f020012;
        public static final int loading_10=0x7f020013;
        public static final int loading_11=0x7f020014;
        public static final int loading_12=0x7f020015;
        public static final int loading_2=0x7f020016;
        public static final int loading_3=0x7f020017;
        public static final int loading_4=0x7f020018;
        public static final int loading_5=0x7f020019;
        public static final int loading_6=0x7f02001a;
        public static final int loading_7=0x7f02001b;
        public static final int loading_8=0x7f02001c;
        public static final int loading_9=0x7f02001d;
        public static final int morevedio_boombd=0x7f02001e;
        public static final int new2=0x7f02001f;
        public static final int orangepress=0x7f020020;
        public static final int playpress=0x7f020021;
        public static final int refresh=0x7f020022;
        public static final int refresh0=0x7f020023;
        public static final int refreshpress=0x7f020024;
        public static final int screen=0x7f020025;
        public static final int set=0x7f020026;
        public static final int setrelative=0x7f020027;
        public static final int setting=0x7f020028;
        public static final int settingpress=0x7f020029;
        public static final int temp_img=0x7f02002a;
        public static final int text=0x7f02002b;
        public static final int u1=0x7f02002c;
        public static final int u10=0x7f02002d;
        public static final int u12=0x7f02002e;
        public static final int u14=0x7f02002f;
        public static final int u16=0x7f020030;
        public static final int u18=0x7f020031;
        public static final int u2=0x7f020032;
        public static final int u20=0x7f020033;
        public static final int u22=0x7f020034;
        public static final int u23=0x7f020035;
        public static final int u26=0x7f020036;
        public static final int u36=0x7f020037;
        public static final int u4=0x7f020038;
        public static final int u42=0x7f020039;
        public static final int u44=0x7f02003a;
        public static final int u46=0x7f02003b;
        public static final int u6=0x7f02003c;
        public static final int version=0x7f02003d;
        public static final int version1=0x7f02003e;
        public static final int video_btn=0x7f02003f;
        public static final int video_content=0x7f020040;
    }
    public static final class id {
        public static final int RelativeLayout=0x7f090036;
        public static final int Relouttime=0x7f09002f;
        public static final int ScrollView=0x7f090000;
        public static final int TV01=0x7f09002a;
        public static final int album_imgview=0x7f09003a;
        public static final int back_moreimage=0x7f090020;
        public static final int backbt=0x7f090002;
        public static final int checkbox=0x7f09002e;
        public static final int company_item=0x7f090028;
        public static final int content=0x7f090030;
        public static final int gridView=0x7f090022;
        public static final int id_tv_loadingmsg=0x7f090006;
        public static final int image=0x7f090008;
        public static final int imageView=0x7f09003b;
        public static final int imageView1=0x7f090038;
        public static final int image_linear=0x7f090019;
        public static final int image_play=0x7f09001b;
        public static final int image_refresh=0x7f090021;
        public static final int imageview01=0x7f09000a;
        public static final int imageview02=0x7f09000d;
        public static final int imageview03=0x7f090016;
        public static final int linTV=0x7f090029;
        public static final int linTV02=0x7f09002b;
        public static final int linear_image=0x7f090018;
        public static final int linear_video=0x7f09000f;
        public static final int listview=0x7f09002c;
        public static final int ll01=0x7f090001;
        public static final int loadingImageView=0x7f090005;
        public static final int look_more_image=0x7f09001e;
        public static final int look_more_video=0x7f090014;
        public static final int main_top=0x7f090037;
        public static final int morevideoGrid=0x7f090026;
        public static final int pager=0x7f090039;
        public static final int play_btn=0x7f090024;
        public static final int play_image=0x7f090023;
        public static final int play_text=0x7f090009;
        public static final int play_video=0x7f090027;
        public static final int player=0x7f090010;
        public static final int playermore=0x7f090013;
        public static final int playimg=0x7f09001a;
        public static final int playimgmore=0x7f09001d;
        public static final int refresh=0x7f090025;
        public static final int screen=0x7f09002d;
        public static final int setting=0x7f09000c;
        public static final int surfaceView=0x7f090007;
        public static final int text01=0x7f09000b;
        public static final int text02=0x7f090012;
        public static final int text03=0x7f090015;
        public static final int text04=0x7f09001c;
        public static final int text05=0x7f09001f;
        public static final int text_image=0x7f090017;
        public static final int text_video=0x7f090003;
        public static final int update=0x7f090035;
        public static final int update_relative=0x7f090031;
        public static final int v=0x7f090033;
        public static final int vTV=0x7f090034;
        public static final int verTV=0x7f090004;
        public static final int version=0x7f090032;
        public static final int video_Img=0x7f09000e;
        public static final int video_play=0x7f090011;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int customprogressdialog=0x7f030001;
        public static final int cyclevideo=0x7f030002;
        public static final int girdviewitem=0x7f030003;
        public static final int griditem=0x7f030004;
        public static final int main=0x7f030005;
        public static final int moreimage=0x7f030006;
        public static final int morevideo=0x7f030007;
        public static final int pop_item=0x7f030008;
        public static final int popupdrop=0x7f030009;
        public static final int set=0x7f03000a;
        public static final int silde_new_layout=0x7f03000b;
        public static final int viewpager=0x7f03000c;
        public static final int viewpager_itemview=0x7f03000d;
        public static final int viewpagerdetail=0x7f03000e;
    }
    public static final class string {
        public static final int about=0x7f07000d;
        public static final int about_text01=0x7f07000f;
        public static final int about_text02=0x7f070010;
        public static final int about_text03=0x7f070011;
        public static final int about_text04=0x7f070012;
        public static final int about_text05=0x7f070013;
        public static final int about_text06=0x7f070014;
        public static final int about_text07=0x7f070015;
        public static final int app_name=0x7f070000;
        public static final int cycle_play=0x7f070007;
        public static final int image=0x7f070006;
        public static final int look_more=0x7f070008;
        public static final int menu_settings=0x7f070001;
        public static final int outtime=0x7f07000c;
        public static final int play_image=0x7f070009;
        public static final int play_video=0x7f07000a;
        public static final int refresh=0x7f07000e;
        public static final int set=0x7f070005;
        public static final int show=0x7f070003;
        public static final int start=0x7f07000b;
        public static final int title_activity_main=0x7f070002;
        public static final int video=0x7f070004;
    }
    public static final class style {
        public static final int AppTheme=0x7f080000;
        public static final int CustomDialog=0x7f080001;
        public static final int CustomProgressDialog=0x7f080002;
    }
}
