/*
 * Groups constants into three nested classes: string keys for intent extras, integer request codes
 * for startActivityForResult, and the keys used by the zoom screen. Senders and receivers
 * therefore share one spelling.
 */
package com.bellebex.picture.storage;

public class IntentExtras {

    public static class IntentKeys {
        /**
         * Uses the same string as ZoomExtras.IMAGE_LIST, so a list written under either constant
         * is read by the other. The zoom screen reads this key and returns its list under that
         * one.
         */
        public static final String IMAGE_LIST = "image_list";
        public static final String BUCKET_NAME = "buck_name";
        /**
         * The bucket chooser reads this as its selection limit, defaulting to
         * AppConstants.MAX_IMAGE_COUNT.
         */
        public static final String MAX_ADD_IMAGE_SIZE = "can_add_image_size";
        public static final String CURRENT_IMAGE_POSITION = "current_img_position";
        public static final String IMAGE_SELECT_ALL_FINISH = "image_select_all_finish";
        public static final String IDENTITY_TYPE = "identitytype";
        public static final String GOTO_MAIN_ACTIVITY = "if_goto_main_activity";
        public static final String GOTO_MAIN_WAIT_FOR_PULL = "goto_mainactivity_waitfor_pull";
        public static final String EDIT_CONTENT = "edit_content";
        public static final String COMMENT_LIST = "comment_list";
        public static final String ANSWER_LIST = "answer_list";
        public static final String FREE_SUPPORT_LIST = "free_support_list";
        public static final String ENROLL_LIST = "enroll_list";
        public static final String INVEST_LIST = "invest_list";
        public static final String REPORT_LIST = "report_list";
        public static final String COOPERATE_LIST = "cooperate_list";
        public static final String JOIN_LIST = "join_list";
        public static final String IMAGE_PATH = "image_path";
    }

    /**
     * Request codes need only be distinct among one activity's pending results. The bucket chooser
     * uses CODE_2 to recognise its picker's reply.
     */
    public static class RequestCodes {
        public static final int CODE_1 = 1;
        public static final int CODE_2 = 2;
        public static final int CODE_3 = 3;
        public static final int CODE_4 = 4;
        public static final int CODE_5 = 5;
        public static final int CODE_6 = 6;
        public static final int CODE_7 = 7;
        public static final int CODE_8 = 8;
        public static final int CODE_9 = 9;
        public static final int CODE_16 = 16;
    }

    public static class ZoomExtras {
        public static final String IMAGE_LIST = "image_list";
        public static final String DEFAULT_PICTURE_INDEX = "default_picture_index";
    }
}
