package com.talrifen.plugin;

import org.json.JSONObject;

/**
 * One deferred plugin call; execute replays it on the stored plugin.
 */
public class TalrifenPluginCommand {
	private TalrifenPlugin plugin;
	private String method;
	private JSONObject parameters;

	public TalrifenPluginCommand(TalrifenPlugin plugin, String method,
			JSONObject parameters) {
		this.plugin = plugin;
		this.method = method;
		this.parameters = parameters;
	}

	protected void execute() {
		this.plugin.execute(method, parameters);
	}

	public String getMethod() {
		return method;
	}

	public JSONObject getParameters() {
		return parameters;
	}

	public TalrifenPlugin getPlugin() {
		return plugin;
	}

	/**
	 * The keys are removed from the JSONObject itself, so other holders of the same object lose
	 * them too (the permission manager keeps its own copy). Afterwards parameters is null, and a
	 * second release throws NullPointerException.
	 */
	public void release() {
	    method="";
	    method=null;
		this.parameters.remove("id");
		this.parameters.remove("div");
		this.parameters.remove("method");
		this.parameters.remove("params");
		this.parameters = null;
		
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void setParameters(JSONObject parameters) {
		this.parameters = parameters;
	}

	public void setPlugin(TalrifenPlugin plugin) {
		this.plugin = plugin;
	}

}
