package com.zalverio.chargingdaydream;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int animation_icon=0x7f020000;
        public static final int brightness_icon=0x7f020001;
        public static final int create_preset_icon=0x7f020002;
        public static final int ic_ab_back_holo_dark=0x7f020003;
        public static final int icon=0x7f020004;
        public static final int open_icon=0x7f020005;
        public static final int preview_icon=0x7f020006;
        public static final int refresh_icon=0x7f020007;
        public static final int save_icon=0x7f020008;
        public static final int smoothness_icon=0x7f020009;
    }
    public static final class id {
        public static final int action_brightness=0x7f080018;
        public static final int action_motion=0x7f080019;
        public static final int action_preview=0x7f080015;
        public static final int action_refresh_resources=0x7f080017;
        public static final int action_save_preset=0x7f080016;
        public static final int action_smoothness=0x7f08001a;
        public static final int button_mask=0x7f080004;
        public static final int button_picture1=0x7f080000;
        public static final int button_picture2=0x7f080007;
        public static final int description=0x7f080014;
        public static final int frame=0x7f080012;
        public static final int imageView=0x7f080003;
        public static final int imgmask=0x7f080005;
        public static final int item=0x7f080011;
        public static final int itemLinear=0x7f08000b;
        public static final int itemName=0x7f08000d;
        public static final int itemPreviewFrame=0x7f08000c;
        public static final int linear=0x7f08000f;
        public static final int linear_presets=0x7f080010;
        public static final int listLinear=0x7f08000a;
        public static final int maskdescription=0x7f080006;
        public static final int name=0x7f080013;
        public static final int picture1description=0x7f080002;
        public static final int picture2description=0x7f080008;
        public static final int scroll=0x7f08000e;
        public static final int scrollView=0x7f080009;
        public static final int textView=0x7f080001;
    }
    public static final class layout {
        public static final int customize_preset_layout=0x7f030000;
        public static final int image_selector=0x7f030001;
        public static final int imageselector_item=0x7f030002;
        public static final int preferences_screen=0x7f030003;
        public static final int preset_item=0x7f030004;
    }
    public static final class menu {
        public static final int main_menu=0x7f070000;
        public static final int preset_customizer_menu=0x7f070001;
    }
    public static final class raw {
        public static final int data=0x7f050000;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int text_areYouSureDeleteFile=0x7f060024;
        public static final int text_brightness=0x7f060015;
        public static final int text_broken=0x7f060031;
        public static final int text_cancel=0x7f06001e;
        public static final int text_clear=0x7f06001c;
        public static final int text_close=0x7f060006;
        public static final int text_colorSelected=0x7f060018;
        public static final int text_colorSelection=0x7f06002a;
        public static final int text_currentSettings=0x7f060025;
        public static final int text_daydreamSettings=0x7f060005;
        public static final int text_enterNameOfPreset=0x7f060020;
        public static final int text_error=0x7f060030;
        public static final int text_errorBuildingList=0x7f06002b;
        public static final int text_errorEmptyName=0x7f060029;
        public static final int text_errorExtractingPatternsFile=0x7f060012;
        public static final int text_errorFileSelected=0x7f06001a;
        public static final int text_errorUnzippingPatternsFile=0x7f060011;
        public static final int text_extractingResources=0x7f060010;
        public static final int text_fileDeletion=0x7f060023;
        public static final int text_fileSelected=0x7f060019;
        public static final int text_goToSettingsAndApply=0x7f060028;
        public static final int text_load_preset=0x7f060003;
        public static final int text_mask=0x7f06000c;
        public static final int text_maskDescription=0x7f06000e;
        public static final int text_motion=0x7f060016;
        public static final int text_name=0x7f06001f;
        public static final int text_no=0x7f06002c;
        public static final int text_noFilesInFolder=0x7f060014;
        public static final int text_notSelected=0x7f060017;
        public static final int text_pictire1Description=0x7f06000d;
        public static final int text_picture1=0x7f060007;
        public static final int text_picture2=0x7f060008;
        public static final int text_preparingImage=0x7f06000f;
        public static final int text_preset=0x7f06002e;
        public static final int text_preview=0x7f060001;
        public static final int text_refreshResources=0x7f060004;
        public static final int text_resourcesSuccessfullyExctacted=0x7f060013;
        public static final int text_save=0x7f06001d;
        public static final int text_save_preset=0x7f060002;
        public static final int text_selectBrightness=0x7f06001b;
        public static final int text_selectColor=0x7f060009;
        public static final int text_selectGallery=0x7f06000b;
        public static final int text_selectTemplate=0x7f06000a;
        public static final int text_smoothness=0x7f060021;
        public static final int text_smoothness_help=0x7f060022;
        public static final int text_successfullySaved=0x7f06002f;
        public static final int text_tapToApply=0x7f060027;
        public static final int text_tapToEdit=0x7f060026;
        public static final int text_yes=0x7f06002d;
    }
    public static final class xml {
        public static final int dream_info=0x7f040000;
    }
}
