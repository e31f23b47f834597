package com.ixnodor.doem.artemis.server.constant;

/**
 * Incident list menus: all incidents, the user's own, and the archived (filed) ones.
 */
public enum IncidentMenuEnum {
    ALL("所有"),
    MY("我的"),
    FILE("归档");

    private String chineseName;

    IncidentMenuEnum(String chineseName) {
        this.chineseName = chineseName;
    }

    /**
     * True when the text is exactly a constant name (case-sensitive).
     */
    public static boolean isContain(String type) {
        for (IncidentMenuEnum e : values()) {
            if (e.name().equals(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The Chinese menu name for the export file name; an unknown type is returned unchanged.
     */
    public static String translateIncidentMenuEnumIntoChinese(String type) {
        for (IncidentMenuEnum e : values()) {
            if (e.name().equals(type)) {
                return e.chineseName;
            }
        }
        return type;
    }
}
