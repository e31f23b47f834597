/*
 * Three log-mode alert trigger types, each with an int code and a Chinese label, and each able to
 * render changed log patterns in two formats. changePatternWechatDes builds plain text with
 * newline-separated items. changePatternMailDes builds HTML with one div per item. Items are
 * numbered from 1 and joined with "、". The static lookups turn a stored int code back into a label
 * or a constant, returning "" or null when no code matches.
 */
package com.ixnodor.doem.artemis.assign.constant;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public enum  LogModeAlertTriggerTypeEnum {
    /**
     * Code 1 renders only the added list, and the reduced list is ignored.
     */
    ADD_MODE(1,"新的模式") {
        @Override
        public String changePatternWechatDes(List<String> additivePattern, List<String> reducedPattern) {
            StringBuilder stringBuilder = new StringBuilder();
            // The leading newline separates this block from preceding text. The label has no
            // newline after it, so ["a","b"] yields "\n新增的模式：1、a\n2、b\n".
            stringBuilder.append("\n");
            if(CollectionUtils.isNotEmpty(additivePattern)){
                int i = 1;
                stringBuilder.append("新增的模式：");
                for (String logPattern : additivePattern){
                    stringBuilder.append(i).append("、").append(logPattern).append("\n");
                    ++i;
                }
            }
            return stringBuilder.toString();
        }

        @Override
        public String changePatternMailDes(List<String> additivePattern, List<String> reducedPattern) {
            StringBuilder stringBuilder = new StringBuilder();
            // A null or empty list yields "", with no heading div.
            if(CollectionUtils.isNotEmpty(additivePattern)){
                stringBuilder.append("<div>新增的模式有：</div>");
                int i = 1;
                for (String logPattern : additivePattern){
                    stringBuilder.append("<div>").append(i).append("、").append(logPattern).append("</div>");
                    ++i;
                }
            }
            return stringBuilder.toString();
        }
    },
    /**
     * 减少的模式
     */
    REDUCE_MODE(2,"减少的模式"){
        @Override
        public String changePatternWechatDes(List<String> additivePattern, List<String> reducedPattern) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("\n");
            if(CollectionUtils.isNotEmpty(reducedPattern)){
                stringBuilder.append("减少的模式：");
                int i = 1;
                for (String logPattern : reducedPattern){
                    stringBuilder.append(i).append("、").append(logPattern).append("\n");
                    ++i;
                }
            }
            // This drops the last character. With ["x"], "\n减少的模式：1、x\n" becomes "\n减少的模式：1、x".
            // With an empty or null list, only the leading newline exists, so the result is "".
            stringBuilder.deleteCharAt(stringBuilder.length()-1);
            return stringBuilder.toString();
        }

        @Override
        public String changePatternMailDes(List<String> additivePattern, List<String> reducedPattern) {
            StringBuilder stringBuilder = new StringBuilder();
            if(CollectionUtils.isNotEmpty(reducedPattern)){
                stringBuilder.append("<div>减少的模式有：</div>");
                int i = 1;
                for (String logPattern : reducedPattern){
                    stringBuilder.append("<div>").append(i).append("、").append(logPattern).append("</div>");
                    ++i;
                }
            }
            return stringBuilder.toString();
        }
    },
    /**
     * 增加和减少的模式
     */
    ADD_OR_REDUCE_MODE(3,"日志模式与基线对比不一致的模式") {
        @Override
        public String changePatternWechatDes(List<String> additivePattern, List<String> reducedPattern) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("\n");
            if(CollectionUtils.isNotEmpty(additivePattern)){
                int i = 1;
                stringBuilder.append("新增的模式：");
                for (String logPattern : additivePattern){
                    stringBuilder.append(i).append("、").append(logPattern).append("\n");
                    ++i;
                }
            }
            if(CollectionUtils.isNotEmpty(reducedPattern)){
                // Numbering restarts at 1 for the reduced section, so added ["a"] and reduced
                // ["b"] both show item 1.
                int i = 1;
                stringBuilder.append("减少的模式：");
                for (String logPattern : reducedPattern){
                    stringBuilder.append(i).append("、").append(logPattern).append("\n");
                    ++i;
                }
            }
            return stringBuilder.toString();
        }

        @Override
        public String changePatternMailDes(List<String> additivePattern, List<String> reducedPattern) {
            StringBuilder stringBuilder = new StringBuilder();
            if(CollectionUtils.isNotEmpty(additivePattern)){
                // Appending the heading in two pieces produces the same "<div>…</div>" markup as
                // the single-append headings of the other constants.
                stringBuilder.append("<div>新增的模式有：");
                stringBuilder.append("</div>");
                int i = 1;
                for (String logPattern : additivePattern){
                    stringBuilder.append("<div>").append(i).append("、").append(logPattern).append("</div>");
                    ++i;
                }
            }
            if(CollectionUtils.isNotEmpty(reducedPattern)){
                stringBuilder.append("<div>减少的模式有：");
                stringBuilder.append("</div>");
                int i = 1;
                for (String logPattern : reducedPattern){
                    stringBuilder.append("<div>").append(i).append("、").append(logPattern).append("</div>");
                    ++i;
                }
            }
            return stringBuilder.toString();
        }
    };

    /**
     * The int code matched by getDescByType and getEnumByType. Codes 1 to 3 are distinct, so each
     * lookup has at most one hit.
     */
    private int type;
    private String desc;

    /**
     * Every constant supplies its own body, so a caller can render without switching on the type.
     */
    public abstract String changePatternWechatDes(List<String> additivePattern, List<String> reducedPattern);

    public abstract String changePatternMailDes(List<String> additivePattern, List<String> reducedPattern);

    LogModeAlertTriggerTypeEnum(int type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    /**
     * Scans values() in declaration order and returns the first constant's label whose code
     * matches. An unknown code such as 4 gives "".
     */
    public static String getDescByType(int type) {
        for (LogModeAlertTriggerTypeEnum e : values()) {
            if (e.getType() == type) {
                return e.getDesc();
            }
        }
        return "";
    }

    /**
     * Returns null for an unknown code, so callers must check the result before invoking the
     * render methods.
     */
    public static LogModeAlertTriggerTypeEnum getEnumByType(int type){
        for (LogModeAlertTriggerTypeEnum e : values()) {
            if (e.getType() == type) {
                return e;
            }
        }
        return null;
    }

    public int getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }

}
