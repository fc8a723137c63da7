/*
 * Holds an accounting period's identifier, its year and its end date as plain mutable properties;
 * nothing is validated, and each field stays null until its setter runs.
 */
package kd.fi.gl.report.subsidiary;

import java.util.Date;

/**
 * 会计期间
 *
 */
public class SubsidiaryPeriod{
	private Long period;
	private Integer periodyear;
	private Date enddate;

	public Long getPeriod() {
		return this.period;
	}

	public void setPeriod(Long period) {
		this.period = period;
	}

	public Integer getPeriodyear() {
		return this.periodyear;
	}

	public void setPeriodyear(Integer periodyear) {
		this.periodyear = periodyear;
	}

	public Date getEnddate() {
		return enddate;
	}

	public void setEnddate(Date enddate) {
		this.enddate = enddate;
	}

}
