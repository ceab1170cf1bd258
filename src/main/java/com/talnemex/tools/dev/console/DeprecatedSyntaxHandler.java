package com.talnemex.tools.dev.console;

/**
 * Told about a command given in the deprecated syntax <b>#param#command#</b>.
 */
public interface DeprecatedSyntaxHandler {
    /**
     * @param fixedCommand the same command in the supported form <b>#command param</b>
     */
    void notifyDeprecated(String fixedCommand);
}
