/* Stand-in for the card terminal SDK's payment requests (see JTNetPosManager): each request code is also the
   transaction code that the request and the terminal's answer carry. */
package net.jt.pos.data.spinner.code;

public enum ApprovalCode implements RequestCode {
	CREDIT_START(1010), CREDIT_CANCEL(1050), CASH_START(5010), CASH_CANCEL(8050);

	private final int requestCode;

	ApprovalCode(int requestCode) {
		this.requestCode = requestCode;
	}

	public int getRequestCode() {
		return requestCode;
	}
}
