/*
 * Chart flow kinds; the ordinals 0, 1 and 2 match Statistic's list positions.
 */
package unnamed;

/**
 * The flows a chart shows. Statistic passes the position in its list as "mFlowType": 0 expense,
 * 1 income, 2 both.
 */
public enum FlowType {
	EXPEND, INCOME, EXPEND_INCOME
}
