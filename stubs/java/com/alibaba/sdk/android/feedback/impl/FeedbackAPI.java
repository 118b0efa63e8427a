/*
 * Stand-in for Alibaba's feedback SDK (com.alibaba.sdk.android.feedback), which no registry serves.
 * It keeps the contact it is given; as no feedback service is present, opening the feedback
 * screen answers with an error text.
 */
package com.alibaba.sdk.android.feedback.impl;

import android.app.Application;

import java.util.Map;

public class FeedbackAPI {
    static String contact;

    public static void initAnnoy(Application application, String key) {
    }

    public static void setUICustomInfo(Map<String, String> info) {
    }

    public static void setCustomContact(String customContact, boolean hidden) {
        contact = customContact;
    }

    /** Returns null when the feedback screen opens, else the error to show. */
    public static String openFeedbackActivity(Application application) {
        return "反馈服务不可用";
    }
}
