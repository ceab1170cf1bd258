/*
 * Keeps a process-wide registry of named commands and turns console strings into a name and an
 * argument before dispatching. processCommand strips the "#" prefix, splits at the first space and
 * calls runCommand. When no command by that name exists, it may try handleDeprecatedCommand, which
 * rewrites the old form and passes it to the configurable handler.
 */
package com.talnemex.tools.dev.console;

import java.util.HashMap;

/**
 * Allows to set and run commands using special syntax:
 * * <b>#</b> symbol is used as the command prefix: <b>#</b>command param<br/>
 * * <b>command</b> defines the registered command name
 * * <b>param</b> defines the command arg, separated from the name by a space
 */
public class DevConsole {
    private static DevConsole sInstance;
    private static final String COMMAND_PREFIX = "#";
    private static final String ARGS_DIVIDER = " ";

    private final HashMap<String, Command> mCommands = new HashMap<>();
    private DeprecatedSyntaxHandler mDeprecatedSyntaxHandler;

    private DevConsole() {
        mDeprecatedSyntaxHandler = new DeprecatedSyntaxNotifier();
    }

    public static DevConsole getInstance() {
        if(sInstance == null) {
            sInstance = new DevConsole();
        }
        return sInstance;
    }

    public DevConsole setDeprecatedSyntaxHandler(DeprecatedSyntaxHandler handler) {
        mDeprecatedSyntaxHandler = handler;
        return this;
    }
    public DevConsole registerCommand(String name, Command command) {
        mCommands.put(name, command);
        return this;
    }

    public boolean processCommand(String str) {
        return processCommand(str, true);
    }

    boolean processCommand(String str, boolean canHandleDeprecated) {
        // Rejects null, strings without the prefix, and the bare prefix. canHandleDeprecated is
        // false when DeprecatedCommandProcessor re-enters with an already converted command, so a
        // miss cannot loop back into deprecated handling.
        if(str == null || !str.startsWith(COMMAND_PREFIX) || str.length() <= 1) {
            return false;
        }
        final String command = str.substring(1);
        final String arg;
        final String commandName;
        final int index = command.indexOf(ARGS_DIVIDER);
        // index > 0 keeps the name non-empty: "#dm-enable 1234" gives name "dm-enable" and arg
        // "1234". "# x" has its space at 0 and is looked up whole as " x". With no space the arg
        // is null.
        if(index > 0) {
            commandName = command.substring(0, index);
            arg = command.substring(index + 1, command.length());
        } else {
            commandName = command;
            arg = null;
        }

        return runCommand(commandName, arg) || (canHandleDeprecated && handleDeprecatedCommand(command));
    }

    public boolean runCommand(String commandName) {
        return runCommand(commandName, null);
    }

    public boolean runCommand(String commandName, String arg) {
        final Command command = mCommands.get(commandName);
        if (command != null) {
            command.run(arg);
            return true;
        }
        return false;
    }

    public boolean handleDeprecatedCommand(String cmd) {
        if(mDeprecatedSyntaxHandler != null) {
            // For example, "#123#dm-enable#" arrives as "123#dm-enable#" and loses the trailing
            // "#". It then splits at the last "#" into arg "123" and name "dm-enable", and the
            // handler receives "#dm-enable 123". The method returns true for a registered name
            // without running the command itself, and i > 0 requires a non-empty arg.
            if (cmd.endsWith(COMMAND_PREFIX)) {
                cmd = cmd.substring(0, cmd.length() - 1);
            }
            final int i = cmd.lastIndexOf(COMMAND_PREFIX);
            if (i > 0) {
                String commandName = cmd.substring(i + 1, cmd.length());
                String arg = cmd.substring(0, i);
                if (mCommands.containsKey(commandName)) {
                    mDeprecatedSyntaxHandler.notifyDeprecated(COMMAND_PREFIX + commandName + ARGS_DIVIDER + arg);
                    return true;
                }
            }
        }
        return false;
    }
}
