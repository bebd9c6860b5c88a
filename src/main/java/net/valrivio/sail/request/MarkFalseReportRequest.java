/*
 * Asks /request to run mark_false_report for the given report id.
 */
package net.valrivio.sail.request;

public class MarkFalseReportRequest extends ParamRequest {
    public MarkFalseReportRequest(long id) {
        putParam("func", "mark_false_report");
        putParam("report_id", id);
    }

}
