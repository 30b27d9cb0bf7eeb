// Stand-in for the ANT+ plugins (a radio device, not served): how a search or access request ended.
package com.dsi.ant.plugins.antplus.pcc.defines;

/**
 * Holds fewer values than the real plugin's enum.
 */
public enum RequestAccessResult {
    SUCCESS, USER_CANCELLED, SEARCH_TIMEOUT, DEPENDENCY_NOT_INSTALLED
}
