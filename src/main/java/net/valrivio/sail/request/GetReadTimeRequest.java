/*
 * Asks for the read time of a thread through func "get_read_time".
 */
package net.valrivio.sail.request;

public class GetReadTimeRequest extends ParamRequest {

    public GetReadTimeRequest(long thread_id) {
        putParam("func", "get_read_time");
        putParam("thread_id", thread_id);
    }

}
