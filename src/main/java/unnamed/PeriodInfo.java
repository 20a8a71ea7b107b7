/*
 * Holds a repeat rule as plain fields with getters and setters. The seven-argument constructor is
 * the only way to set recordId; the other two leave it 0.
 */
package unnamed;

import java.io.Serializable;

/**
 * One row of period_table: a repeating record's start, last realized (update) and end date, its
 * unit (period_type 0 day, 1 week, 2 month, 3 year) and the number of units between repeats
 * (period_num).
 */
public class PeriodInfo implements Serializable {

    /**
     * Row id; it can be changed after construction with setId.
     */
    private int id;
    private String startDate;
    /**
     * The date the rule was last realized. It is null for a rule built with the five-argument
     * constructor.
     */
    private String updateDate;
    private String endDate;
    /**
     * For example, periodType 1 with periodNum 2 means every two weeks.
     */
    private int periodType;
    private int periodNum;
    private int recordId;

    public PeriodInfo(int id, String startDate, String updateDate, String endDate,
                      int periodType, int periodNum) {
        this.id = id;
        this.startDate = startDate;
        this.updateDate = updateDate;
        this.endDate = endDate;
        this.periodType = periodType;
        this.periodNum = periodNum;
    }

    public PeriodInfo(int id, String startDate, String updateDate, String endDate,
                      int periodType, int periodNum, int recordId) {
        this(id, startDate, updateDate, endDate, periodType, periodNum);
        this.recordId = recordId;
    }

    /** A new period (no update date yet). */
    public PeriodInfo(int id, String startDate, String endDate, int periodType, int periodNum) {
        // Delegates with a null update date; recordId stays 0.
        this(id, startDate, null, endDate, periodType, periodNum);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public int getPeriodType() {
        return periodType;
    }

    public void setPeriodType(int periodType) {
        this.periodType = periodType;
    }

    public int getPeriodNum() {
        return periodNum;
    }

    public void setPeriodNum(int periodNum) {
        this.periodNum = periodNum;
    }

    public int getRecordId() {
        return recordId;
    }
}
