package com.calnodor.util;

/**
 * A list of commands read from a format string resource, such as the buttons of a tool bar. Each
 * entry is three characters: its kind, its command id and its flags; the text of a command is the
 * resource string with the command's id.
 */
public class CommandTable {
    public int kind;
    public int commandId;
    public int flags;
    public String text;

    private final String data;
    private RscBase resources;
    private int pos;

    public CommandTable(String data) {
        this.data = data == null ? "" : data;
    }

    /** Starts reading the entries, with texts from resources; false when there are none. */
    public boolean load(RscBase resources) {
        this.resources = resources;
        pos = 0;
        // True when there is at least one full entry. next ignores one or two trailing characters.
        return data.length() >= 3;
    }

    /** Reads the next entry; false after the last one. */
    public boolean next() {
        if (pos + 3 > data.length())
            return false;
        // Each value is the raw character code, 0 to 65535.
        kind = data.charAt(pos++);
        commandId = data.charAt(pos++);
        flags = data.charAt(pos++);
        // Without resources, every text is null.
        text = resources == null ? null : resources.getResourceText(commandId);
        return true;
    }
}
