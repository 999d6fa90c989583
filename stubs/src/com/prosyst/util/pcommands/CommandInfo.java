/*
 * Stand-in for the OSGi runtime's console API: one command of a group, as its help shows it.
 */
package com.prosyst.util.pcommands;

public class CommandInfo {
    public final String[] names;
    public final String description;
    public final String[] params;

    public CommandInfo(String[] names, String description, String[] params) {
        this.names = names;
        this.description = description;
        this.params = params;
    }
}
