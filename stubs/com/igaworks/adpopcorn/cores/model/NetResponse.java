// Stand-in for the IGAWorks Adpopcorn SDK's network result (com.igaworks.adpopcorn.cores.model.NetResponse).
package com.igaworks.adpopcorn.cores.model;

public class NetResponse {
    private boolean timedOut;
    private String result = "";
    private boolean installed;

    public void setTimedOut(boolean timedOut) { this.timedOut = timedOut; }

    public void setResult(String result) { this.result = result; }

    public void setExtra(String extra) { }

    public void setInstalled(boolean installed) { this.installed = installed; }

    /** The request was answered in time (NetRequester flags only timeouts). */
    public boolean isSuccess() { return !timedOut; }

    /** The answer's text; "" when nothing was read. */
    public String getBody() { return result; }
}
