/*
 * Chosen once per DatePickerListener to decide which three Statistic setters run.
 */
package unnamed;

/**
 * Which end of Statistic's date range a picker sets.
 */
public enum DateField {
	STARTDATE, ENDDATE
}
