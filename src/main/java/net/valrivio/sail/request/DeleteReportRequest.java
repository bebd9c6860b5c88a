/*
 * Asks the server to delete one report by id through func "delete_report".
 */
package net.valrivio.sail.request;

public class DeleteReportRequest extends ParamRequest {

    public DeleteReportRequest(long report_id) {
        putParam("func", "delete_report");
        putParam("report_id", report_id);
    }
}
