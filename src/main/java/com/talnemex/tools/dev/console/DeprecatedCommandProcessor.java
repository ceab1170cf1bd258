package com.talnemex.tools.dev.console;

/**
 * Runs a command given in deprecated syntax <b>#param#command#</b>
 * by processing its converted supported form <b>#command param</b>.
 */
public class DeprecatedCommandProcessor implements DeprecatedSyntaxHandler {
    @Override
    public void notifyDeprecated(String fixedCommand) {
        // false stops a rewritten command from being rewritten again if it still fails to run.
        DevConsole.getInstance().processCommand(fixedCommand, false);
    }
}
