package com.velsalor.filepickerlibrary;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int black = 2131099721;
        public static final int purple_200 = 2131100801;
        public static final int purple_500 = 2131100802;
        public static final int purple_700 = 2131100803;
        public static final int teal_200 = 2131100928;
        public static final int teal_700 = 2131100929;
        public static final int white = 2131100986;

        private color() {
        }
    }

    public static final class drawable {
        public static final int ic_camera = 2131231461;
        public static final int ic_file = 2131231502;
        public static final int ic_media = 2131231564;
        public static final int ic_video = 2131231758;
        public static final int transparent = 2131232502;

        private drawable() {
        }
    }

    public static final class id {
        public static final int mtvText = 2131363212;
        public static final int rvItems = 2131363669;
        public static final int sivLogo = 2131363774;
        public static final int tbToolbar = 2131363875;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_pop_up = 2131558467;
        public static final int item_pop_up = 2131558694;

        private layout() {
        }
    }

    public static final class xml {
        public static final int file_picker_library_provider = 2132148224;

        private xml() {
        }
    }

    public static final class style {
        public static final int Theme_FilePicker_BottomSheet = 2132018062;
        public static final int Theme_FilePicker_BottomSheetDialog = 2132018063;
        public static final int Theme_FilePicker_Dialog = 2132018064;
        public static final int Theme_FilePicker_Dialog_NoActionBar = 2132018065;
        public static final int Theme_FilePicker_MediumComponent = 2132018066;

        private style() {
        }
    }

    public static final class string {
        public static final int app_name = 2131951737;
        public static final int err_capture_error = 2131952234;
        public static final int err_config_null = 2131952235;
        public static final int err_document_pick_error = 2131952236;
        public static final int err_media_pick_error = 2131952237;
        public static final int err_permission_denied = 2131952238;
        public static final int err_permission_result = 2131952239;
        public static final int err_write_storage_permission = 2131952240;
        public static final int err_write_storage_setting = 2131952241;
        public static final int file_permission = 2131952330;
        public static final int str_cancel = 2131953481;
        public static final int str_choose_option = 2131953482;
        public static final int str_go_to_setting = 2131953483;
        public static final int str_ok = 2131953484;

        private string() {
        }
    }
}
