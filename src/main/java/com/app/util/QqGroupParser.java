/*
 * Splits free text into Group entries, one for each run of 5 to 12 digits. parse first records the
 * positions of all such runs. For each run, it then takes a label from the text before it and a
 * status from the text up to the next run.
 */
package com.app.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 将 QQ 群文本拆分为「标签 + 纯数字群号 + 状态」。正则仅提取连续数字段，天然把标签、括号状态全部剥离，
 * 群号永远是干净的数字。
 */
public final class QqGroupParser {

    /** 原始群号连续数字段（5~12 位，覆盖老/新各种长度的 QQ 群号）。 */
    private static final Pattern NUMBER = Pattern.compile("\\d{5,12}");
    /** 群号后紧跟的状态括号：（满）(空) … */
    private static final Pattern BRACKET = Pattern.compile("[（(]([^）)]{1,8})[）)]");

    private QqGroupParser() {
    }

    public static List<Group> parse(String value) {
        List<Group> out = new ArrayList<>();
        // Null or blank input gives an empty list, and so does text with no run of at least 5
        // digits.
        if (value == null || value.trim().isEmpty()) return out;
        // Ideographic spaces become ordinary spaces, so trimming and trailing-whitespace stripping
        // handle them too.
        String s = value.replace('\u3000', ' ');

        // 1) 收集所有连续数字段（群号区间）
        List<Integer> starts = new ArrayList<>();
        List<Integer> ends = new ArrayList<>();
        Matcher m = NUMBER.matcher(s);
        while (m.find()) {
            starts.add(m.start());
            ends.add(m.end());
        }

        // 2) 对每段匹配「紧跟其后的状态括号」（段末至下一段开头之间）
        //    标签：取上一段群号之后、本段群号之前的文字，避免把更早的括号/尾巴吞进来
        String runningLabel = "";
        int pos = 0;
        for (int i = 0; i < starts.size(); i++) {
            String prefix = s.substring(pos, starts.get(i)).replaceAll("\\s+$", "");
            // A prefix ending in a full-width or ASCII colon sets a new label that carries over to
            // later numbers. For example, "官方群：123456（满）1234567" gives two groups labelled 官方群,
            // with statuses 满 and empty.
            if (prefix.endsWith("：") || prefix.endsWith(":")) {
                String lab = prefix.substring(0, prefix.length() - 1).trim();
                if (!lab.isEmpty()) runningLabel = lab;
            } else if (runningLabel.isEmpty()) {
                String lab = prefix.trim();
                if (!lab.isEmpty() && lab.length() <= 20 && !lab.contains("（") && !lab.contains("(")) {
                    runningLabel = lab;
                }
            }
            // The gap runs to the start of the next number, or to the end of the text for the last
            // one.
            int gapEnd = i + 1 < starts.size() ? starts.get(i + 1) : s.length();
            String gap = s.substring(ends.get(i), gapEnd);
            Matcher bm = BRACKET.matcher(gap);
            String status = "";
            if (bm.find()) {
                status = bm.group(1).trim();
            } else {
                // 无括号时兜底：不超过 6 个字符且不含数字的尾巴当作状态
                String tail = gap.trim();
                // A longer digit run, such as 13 digits in a row, yields a 12-digit number and
                // leaves the last digit in the gap. That digit then blocks this fallback.
                if (!tail.isEmpty() && tail.length() <= 6 && !tail.matches(".*\\d.*")) status = tail;
            }
            out.add(new Group(runningLabel, s.substring(starts.get(i), ends.get(i)), status));
            pos = ends.get(i);
        }
        return out;
    }

    public static class Group {
        public final String label;
        public final String number;
        public final String status;

        public Group(String label, String number, String status) {
            this.label = label;
            this.number = number;
            this.status = status;
        }
    }
}
