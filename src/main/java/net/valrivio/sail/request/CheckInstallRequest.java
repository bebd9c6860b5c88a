/*
 * Sends func "check_install" for a package.
 */
package net.valrivio.sail.request;

import net.valrivio.sail.config.AdPreferences;

import org.json.JSONObject;

public class CheckInstallRequest extends ParamRequest {

    private String packageName;

    public CheckInstallRequest(String packageName) {
        this.packageName = packageName;
        putParam("func", "check_install");
        putParam("package", packageName);
    }

    /**
     * Marks the package installed in AdPreferences without looking at "result", then defers to
     * ParamRequest.
     */
    @Override
    protected JSONObject processResponse(JSONObject result) {
        AdPreferences.getInstance().markPackageInstalled(packageName);
        return super.processResponse(result);
    }
}
