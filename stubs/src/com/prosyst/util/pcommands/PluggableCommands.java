/*
 * Stand-in for the OSGi runtime's console API: a group of commands that the console types into.
 * Only the members this project uses.
 */
package com.prosyst.util.pcommands;

import java.io.PrintStream;

public interface PluggableCommands {
    void executeCommand(String command, String[] args, PrintStream out);

    CommandInfo[] getCommandsInfo();

    String getGroupHelpMessage();

    String getGroupName();
}
