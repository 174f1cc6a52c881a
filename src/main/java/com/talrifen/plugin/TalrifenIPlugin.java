/*
 * Identity contract: object id, plugin name, and whether it renders a view.
 */
package com.talrifen.plugin;

public interface TalrifenIPlugin {
    public String getObjectId();
    public String getPluginName();
    public boolean isView();
}
