package unnamed;

import java.util.Date;

/**
 * A billing entry of the account: the plan billed and when it is due.
 */
public final class BillingInfo {
	public String planName;
	public Date dueDate;

	public BillingInfo(String planName, Date dueDate) {
		this.planName = planName;
		this.dueDate = dueDate;
	}
}
