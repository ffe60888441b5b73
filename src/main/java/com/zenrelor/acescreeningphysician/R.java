package com.zenrelor.acescreeningphysician;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class array {
        public static final int arr_medication=0x7f060000;
    }
    public static final class attr {
    }
    public static final class dimen {
        public static final int padding_large=0x7f040002;
        public static final int padding_medium=0x7f040001;
        public static final int padding_small=0x7f040000;
    }
    public static final class drawable {
        public static final int border=0x7f020000;
        public static final int btn_add=0x7f020001;
        public static final int ic_action_search=0x7f020002;
        public static final int ic_launcher=0x7f020003;
        public static final int physician=0x7f020004;
    }
    public static final class id {
        public static final int btn_create_patient_cancel=0x7f090002;
        public static final int btn_create_patient_ok=0x7f090003;
        public static final int btn_edit_patient_cancel=0x7f09000b;
        public static final int btn_edit_patient_ok=0x7f09000c;
        public static final int btn_menu_add=0x7f09000e;
        public static final int lv_menu_patientList=0x7f09000d;
        public static final int sp_edit_patient_medication=0x7f090008;
        public static final int tb_create_patient_password=0x7f090001;
        public static final int tb_create_patient_username=0x7f090000;
        public static final int tb_edit_patient_day=0x7f090007;
        public static final int tb_edit_patient_dosage=0x7f090009;
        public static final int tb_edit_patient_month=0x7f090006;
        public static final int tb_edit_patient_note=0x7f09000a;
        public static final int tb_edit_patient_year=0x7f090005;
        public static final int tv_edit_patient_name=0x7f090004;
        public static final int tv_list_patient_name=0x7f09000f;
    }
    public static final class layout {
        public static final int activity_create_patient=0x7f030000;
        public static final int activity_edit_patient=0x7f030001;
        public static final int activity_main_menu=0x7f030002;
        public static final int list_patient=0x7f030003;
    }
    public static final class menu {
        public static final int activity_main_menu=0x7f080000;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int cancel=0x7f05000b;
        public static final int date=0x7f050011;
        public static final int day=0x7f050014;
        public static final int dosage=0x7f05000d;
        public static final int hello_world=0x7f050001;
        public static final int hint_dosage=0x7f05000e;
        public static final int hint_note=0x7f050010;
        public static final int hint_password=0x7f050009;
        public static final int hint_username=0x7f050007;
        public static final int medication=0x7f050016;
        public static final int medication_prompt=0x7f050017;
        public static final int menu_settings=0x7f050002;
        public static final int month=0x7f050013;
        public static final int note=0x7f05000f;
        public static final int ok=0x7f05000a;
        public static final int password=0x7f050008;
        public static final int patient_name=0x7f05000c;
        public static final int slash=0x7f050015;
        public static final int title_activity_create_patient=0x7f050004;
        public static final int title_activity_edit_patient=0x7f050005;
        public static final int title_activity_main_menu=0x7f050003;
        public static final int username=0x7f050006;
        public static final int year=0x7f050012;
    }
    public static final class style {
        public static final int AppTheme=0x7f070000;
    }
}
