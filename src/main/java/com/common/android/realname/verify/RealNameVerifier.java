/*
 * Checks a name and ID number on a new background thread named after TAG, then reports through the
 * callback on that same thread, not the UI thread. Success carries the age in whole years as a
 * string. Failures carry code 1001 for a blank name or 1002 for a bad ID.
 */
package com.common.android.realname.verify;

import com.common.android.ads.tools.TLog;

import java.text.ParseException;
import java.util.Calendar;

// 在线身份验证服务不可用, 改为本地校验身份证号并计算年龄
public class RealNameVerifier {

    private static final String TAG = "RealNameVerifier";
    private static final String CODE_SUCCESS = "0000";
    private static final String CODE_INVALID_NAME = "1001";
    private static final String CODE_INVALID_ID = "1002";

    public interface VerifyCallback {
        void onSuccess(VerifyResult result);

        void onFailure(VerifyResult result);
    }

    public static class VerifyResult {
        public String code;
        public String message;
        public String age;
    }

    public static void verify(Object config, final String realName, final String personId, final VerifyCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                VerifyResult result = new VerifyResult();
                // This runs before IdValidator.isValid, which also rejects a blank name, so a
                // blank name gets its own code.
                if (realName == null || realName.trim().isEmpty()) {
                    result.code = CODE_INVALID_NAME;
                    result.message = "姓名不能为空";
                } else if (!IdValidator.isValid(realName, personId)) {
                    result.code = CODE_INVALID_ID;
                    result.message = "身份证号不正确";
                } else {
                    try {
                        result.age = String.valueOf(ageOf(personId));
                        result.code = CODE_SUCCESS;
                        result.message = "";
                    } catch (ParseException e) {
                        result.code = CODE_INVALID_ID;
                        result.message = "身份证号不正确";
                    }
                }
                TLog.i(TAG, "verify result: " + result.code);
                if (CODE_SUCCESS.equals(result.code)) {
                    callback.onSuccess(result);
                } else {
                    callback.onFailure(result);
                }
            }
        }, TAG).start();
    }

    // 按出生日期计算周岁
    private static int ageOf(String personId) throws ParseException {
        Calendar birth = Calendar.getInstance();
        birth.setTime(IdValidator.getBirthDate(personId));
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        // && binds tighter than ||, so one year is subtracted when the birth month is still ahead,
        // or when it is this month and the birth day is still ahead. For someone born on day 20 of
        // this month, a year difference of 30 gives 29 on the 19th and stays 30 on the 20th.
        if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH) || now.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
                && now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH)) {
            age--;
        }
        return age;
    }
}
