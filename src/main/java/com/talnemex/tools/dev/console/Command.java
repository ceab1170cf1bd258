package com.talnemex.tools.dev.console;

/**
 * A console command registered in {@link DevConsole} under a name.
 */
public interface Command {
    /**
     * @param value the text after the command name, or null when none was given
     */
    void run(String value);
}
