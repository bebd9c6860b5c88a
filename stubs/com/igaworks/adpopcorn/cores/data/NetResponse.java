// Stand-in for the IGAWorks Adpopcorn SDK's server answer (com.igaworks.adpopcorn.cores.data.NetResponse).
package com.igaworks.adpopcorn.cores.data;

public class NetResponse {
    private final boolean success;
    private final String body;

    public NetResponse(boolean success, String body) {
        this.success = success;
        this.body = body;
    }

    public boolean isSuccess() { return success; }

    public String getBody() { return body; }
}
