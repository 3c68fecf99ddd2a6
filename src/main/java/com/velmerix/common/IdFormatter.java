/*
 * Builds a dashed code from a code string and a numeric id, and falls back to a fresh random code
 * when the input is too short; main prints the result or the failure for several sample inputs.
 */
package com.velmerix.common;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;

public class IdFormatter {
    public static void main(String[] args) {
        printTestResult("12345678", 1234L);
        printTestResult("123", 1234L);
        printTestResult(null, 1234L);
        printTestResult("ABCD", 1234L);
        printTestResult("12345678", 1234567890L); // 测试 id 长度大于 8 的情况
    }

    // 一个辅助方法，用于打印测试结果
    private static void printTestResult(String code, Long id) {
        try {
            String result = formatCode(code, id);
            System.out.println("Input: '" + code + "', ID: " + id + " -> Result: " + result);
        } catch (Exception e) {
            System.err.println("Input: '" + code + "', ID: " + id + " -> Failed with " + e.getClass().getSimpleName());
            e.printStackTrace();
        }
    }

    /**
     * A blank or null code, or one shorter than 4 characters, gets a random code and the id is
     * ignored; a null id becomes the text "null".
     */
    public static String formatCode(String code, Long id) {
        if (StringUtils.isBlank(code) || code.length() < 4) {
            return randomCode();
        }

        String idStr = String.valueOf(id);
        String codePart2 = code.substring(4);

        // 长度不满足时直接返回兜底结果
        if (codePart2.length() < idStr.length() || idStr.length() + 4 > codePart2.length()) {
            // Both tests reduce to one rule: the tail after the first 4 characters must be at
            // least 4 longer than the id text. For "12345678" with id 1234 the tail "5678" is too
            // short, giving "1234-1234-5678".
            return code.substring(0, 4) + "-" + idStr + "-" + codePart2;
        }

        try {
            // 用 id 覆盖第二段的开头，再按前 4 位切分
            String combinedId = idStr + codePart2.substring(idStr.length());
            // The id overwrites the start of the tail, then the result splits after 4 characters:
            // "ABCD00000000" with id 42 gives "42000000" and then "ABCD-4200-0000".
            return code.substring(0, 4) + "-" + combinedId.substring(0, 4) + "-" + combinedId.substring(4);
        } catch (Exception e) {
            // 出现异常时返回兜底结果
            return code.substring(0, 4) + "-" + idStr + "-" + codePart2;
        }
    }

    /**
     * Four letters or digits followed by eight letters, 12 characters with no dashes.
     */
    public static String randomCode() {
        return  RandomStringUtils.random(4, true, true) + RandomStringUtils.random(8, true, false);
    }
}
